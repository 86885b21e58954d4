/*
 * An abstract value type holding a boxed product id; instances come from the chained builder that
 * builder() returns.
 */
package experiment.model;

/**
 * The request part of an external privacy context. Built through builder().
 */
public abstract class ExternalPRequestContextBase {
    public abstract Integer getOriginAssociatedProductId();

    public static Builder builder() {
        return new ExternalPRequestContext.Builder();
    }

    public abstract static class Builder {
        public abstract ExternalPRequestContextBase build();

        public abstract Builder setOriginAssociatedProductId(Integer originAssociatedProductId);
    }
}
