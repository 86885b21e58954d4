/*
 * Tests small library pieces under Robolectric: integer and long range iterators, the path parser
 * for SVG-style path data, a restricted coroutine base class with its boxing helpers, builder-made
 * value models, and config and resource constants. Each test builds its own objects and shares no
 * state with the others.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;
import android.graphics.Path;

import app.config.Settings2;
import app.res.ids.ResIds;
import app.res.idsalt.ResIdsAlt;
import com.elbetec.praxis_app.R;
import common.NoResult;
import coroutine.core.Continuation;
import coroutine.core.CoroutineContext;
import coroutine.core.EmptyCoroutineContext;
import coroutine.internal.Boxing;
import coroutine.internal.RestrictedCoroutine;
import coroutine.intrinsics.CoroutineSingletons;
import experiment.model.ExperimentIdsBase;
import experiment.model.ExternalPRequestContextBase;
import experiment.model.ExternalPrivacyContextBase;
import pathparser.PathParser;
import product.model.ProductDataBase;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.range.IntRangeIterator;
import util.range.LongRangeIterator;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void rangeIteratorsIncludeTheEnd() {
        List<Integer> ints = new ArrayList<>();
        // Step 2 from 1 to 5 gives 1, 3 and 5, so the end is included when a step lands on it
        // exactly.
        new IntRangeIterator(1, 5, 2).forEachRemaining(ints::add);
        assertEquals(List.of(1, 3, 5), ints);
        // A negative step counts down, and the end 0 is still yielded before hasNext turns false.
        LongRangeIterator down = new LongRangeIterator(10, 0, -5);
        assertEquals(10, down.nextLong());
        assertEquals(5, down.nextLong());
        assertEquals(0, down.nextLong());
        assertFalse(down.hasNext());
        // Start 3 lies above end 1 with a positive step, so there are no elements, and nextInt
        // must throw instead of returning 3.
        IntRangeIterator empty = new IntRangeIterator(3, 1, 1);
        assertFalse(empty.hasNext());
        try {
            empty.nextInt();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void pathParserGivesAPathOrAnEmptyOne() {
        // The closed triangle (0,0), (10,0), (10,20) has left 0, top 0, right 10 and bottom 20;
        // computeBounds with true asks for exact bounds.
        Path path = PathParser.INSTANCE.parsePath("M0,0 L10,0 L10,20 Z");
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 10, 20), bounds);
        // Unparseable input must give an empty Path and not null, because isEmpty is called on the
        // result directly.
        assertTrue(PathParser.INSTANCE.parsePath("not a path").isEmpty());
    }

    @Test
    public void restrictedCoroutinesRunInTheEmptyContext() {
        // A one-element array lets the anonymous Continuation write a result that the test can
        // read, since captured locals must be effectively final.
        Object[] completed = {null};
        Continuation completion = new Continuation() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
                completed[0] = result;
            }
        };
        // A null result returns the suspended marker, so nothing reaches the completion; any other
        // result is cast to Integer and doubled.
        RestrictedCoroutine twice = new RestrictedCoroutine(completion) {
            protected Object invokeSuspend(Object result) {
                return result == null ? CoroutineSingletons.COROUTINE_SUSPENDED : (Integer) result * 2;
            }
        };
        twice.resumeWith(null);
        // While the coroutine reports suspension, the completion's resumeWith must not be called.
        assertNull(completed[0]);
        twice.resumeWith(21);
        // 21 doubled gives 42, which the coroutine must hand on to the completion's resumeWith.
        assertEquals(42, completed[0]);
        assertSame(EmptyCoroutineContext.INSTANCE, twice.getContext());
        // This continuation reports a context other than the empty one. It is used as a completion
        // for the constructor check below.
        Continuation other = new RestrictedCoroutine(null) {
            public CoroutineContext getContext() {
                return new CoroutineContext() { };
            }

            protected Object invokeSuspend(Object result) {
                return result;
            }
        };
        // A restricted coroutine must refuse, with IllegalArgumentException, any completion whose
        // context is not EmptyCoroutineContext.
        try {
            new RestrictedCoroutine(other) {
                protected Object invokeSuspend(Object result) {
                    return result;
                }
            };
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // assertSame checks identity, so boxBoolean(true) must return the shared Boolean.TRUE
        // instance.
        assertSame(Boolean.TRUE, Boxing.boxBoolean(true));
        assertEquals(Long.valueOf(3), Boxing.boxLong(3));
    }

    @Test
    public void valueModelsCompareByContent() {
        // Each builder gets new byte arrays, so equals and hashCode must compare the array
        // contents and not the references.
        ExperimentIdsBase ids = ExperimentIdsBase.builder().clearBlob(new byte[]{1}).encryptedBlob(new byte[]{2}).build();
        assertEquals(ids, ExperimentIdsBase.builder().clearBlob(new byte[]{1}).encryptedBlob(new byte[]{2}).build());
        assertEquals(ids.hashCode(), ExperimentIdsBase.builder().clearBlob(new byte[]{1}).encryptedBlob(new byte[]{2}).build().hashCode());
        // Leaving out the encrypted blob must make the objects unequal.
        assertNotEquals(ids, ExperimentIdsBase.builder().clearBlob(new byte[]{1}).build());
        ExternalPRequestContextBase request = ExternalPRequestContextBase.builder().setOriginAssociatedProductId(5).build();
        // The expected value fixes the hash formula for one int field: 1000003 ^ 5 = 1000006.
        assertEquals(1000003 ^ 5, request.hashCode());
        ExternalPrivacyContextBase privacy = ExternalPrivacyContextBase.builder().setRequest(request).build();
        assertEquals(privacy, ExternalPrivacyContextBase.builder()
                .setRequest(ExternalPRequestContextBase.builder().setOriginAssociatedProductId(5).build()).build());
        assertEquals(ProductDataBase.create(3), ProductDataBase.create(3));
        // A null product value must not equal a value of 3.
        assertNotEquals(ProductDataBase.create(3), ProductDataBase.create(null));
    }

    @Test
    public void configDefaultsAndResourceIds() {
        // With two null arguments the fallback must return the NoResult singleton.
        assertSame(NoResult.INSTANCE, Settings2.Defaults.fallback(null, null));
        // Both resource id constants must match the ids generated in R.
        assertEquals(R.drawable.technology_100px, ResIds.resourceId);
        assertEquals(R.drawable.gap_100px, ResIdsAlt.resourceId);
    }
}
