/*
 * Shows the user's chosen doctor as a collapsible list cell built from Yoga layout nodes. The
 * constructor builds three alternative blocks: a loading indicator, the doctor details, and a
 * prompt to choose a doctor. It then calls update, which reads the account source's last known
 * account and lets setState show exactly one of those blocks. The doctor block has a fixed top
 * part and a closable part with colleagues, links, homepage and schedule. The open flag decides
 * whether the closable part has zero or automatic height, and open and close animate the root
 * view's height to the newly computed layout height. reloadDoctor reruns update to refresh every
 * field from the current account.
 */
package com.elbetec.praxis_app.home.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.core.Res;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.bumptech.glide.Glide;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps references to the nodes that update rewrites, so a refresh mostly changes text, images and
 * visibility in place; only the link and schedule rows are rebuilt.
 */
public class PraxisCell extends CellWithMargin {
    private static final String TAG = "News";
    /**
     * Receives the new open flag after each toggle by the open button; it may be null or its
     * referent may be cleared, and both cases skip the report.
     */
    public WeakReference<ListInfoPraxis> listInfo;
    /**
     * True while the closable part is expanded; update reads it to restore height, padding and
     * arrow without animation, and the open button flips it after starting each animation.
     */
    public Boolean open = false;
    private LayoutNode loadingBlock;
    private LayoutNode noDoctorBlock;
    private LayoutNode doctorBlock;
    private DoctorIconButton scheduleBtn;
    private LayoutNode scheduleBlk;
    private ImageView doctorPhoto;
    private DoctorIconButton colleagueBtn;
    private LayoutTextLabel colleagueListLbl;
    private LayoutNode colleagueLine;
    private LayoutNode colleagueLo;
    private DoctorIconButton phoneBtn;
    private DoctorIconButton homepageBtn;
    /**
     * Row nodes in the same order as scheduleBlk's children; update fills them by index, so it
     * must hold one row per schedule entry.
     */
    private List<LayoutNode> scheduleLines = new ArrayList<>();
    private LayoutNode linksBlk;
    /**
     * Collapsed by setting its height to zero and expanded by switching back to automatic height.
     */
    private LayoutNode closableBlock;
    private DoctorOpenerButton openBtn;
    /**
     * One instance is reused for both directions; its target height is set just before each start.
     */
    private Animation animation;
    private LayoutTextLabel doctorName;
    private LayoutTextLabel doctorPosition;
    private LayoutTextLabel doctorAddresses;

    /**
     * Builds every block once. Loading is visible by default and the doctor and no-doctor blocks
     * start hidden, then update switches to whichever block matches the account's current state.
     */
    public PraxisCell(Context context) {
        super(context);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(24));

        loadingBlock = new LayoutNode(context);
        contLo.appendChild(loadingBlock);

        {
            loadingBlock.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(6));

            ProgressBar progressBar = new ProgressBar(
                    context,
                    null,
                    android.R.attr.progressBarStyleLarge
            );
            progressBar.setIndeterminate(true);

            LayoutNode progressBarNode = new LayoutNode(progressBar);
            // The measure function lets the layout ask the progress bar view for its own size,
            // because the node gets no explicit width or height.
            progressBarNode.setMeasureFunction(new LayoutNode.ViewMeasureFunction(progressBarNode.view));
            loadingBlock.appendChild(progressBarNode);

            LayoutTextLabel label = new LayoutTextLabel(context);
            label.applyStyles("label.darkColored");
            label.setText(Res.getString("loading_praxis_info"));
            loadingBlock.appendChild(label);
        }

        createDoctorLayout(context);

        noDoctorBlock = new LayoutNode(context);
        contLo.appendChild(noDoctorBlock);
        // Stays hidden until setState picks NO_DOCTOR.
        noDoctorBlock.setDisplay(YogaDisplay.NONE);
        noDoctorBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        noDoctorBlock.setAlignItems(YogaAlign.CENTER);
        {
            LayoutTextLabel label = new LayoutTextLabel(context);
            label.setText(Res.getString("error_no_doctor_chosen"));
            noDoctorBlock.appendChild(label);
            label.setMaxWidth(DensityUtils.dpToPxInt(300));
            label.setWidthPercent(100);
            label.applyStyles("label.darkColored.centered");

            GreenButton button = new GreenButton(context);
            LayoutNode buttonNo = new LayoutNode(button);
            noDoctorBlock.appendChild(buttonNo);
            button.setCaption(Res.getString("change_doctor"));
            // Opens the doctor settings screen, switching to the grouped variant only when the
            // string resource doctors_with_groups is exactly "true"; any other value keeps the
            // plain screen.
            button.setOnClickListener(view -> {
                Intent targetIntent;
                targetIntent = new Intent(getContext(), SettingsDoctorActivity.class);

                if (Res.getString("doctors_with_groups").equals("true")) {
                    targetIntent = new Intent(getContext(), SettingsDoctorGroupsActivity.class);
                }

                getContext().startActivity(targetIntent);
            });

            buttonNo.setMaxWidth(DensityUtils.dpToPxInt(300));
            buttonNo.setWidthPercent(100);
            buttonNo.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        }

        // 300 ms is the length of every open and close height animation.
        animation = new Animation();
        animation.setDuration(300);

        update();
    }

    /**
     * Collapses the closable part with zero height and a smaller bottom padding, then runs a fresh
     * layout pass at the view's current width so contLo's layout height is the collapsed height,
     * which becomes the animation target. The animation starts from whatever height the root view
     * has, so it shrinks from the expanded size.
     */
    private void close() {
        Log.d("PraxisCell", "close!");
        closableBlock.setHeight(0);
        contLo.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16) - DensityUtils.getYdpiScale());
        rootLo.calculateLayout((int) rootLo.view.getWidth(), DensityUtils.dpToPxInt(10));
        animation.setHeight(contLo.getLayoutHeight());

        rootLo.view.startAnimation(animation);
    }

    /**
     * Builds the doctor block tree once. It holds name, position and addresses beside a 70 by 90
     * dp photo, then a separator, then a row with the phone button and the open toggle, then the
     * closable part. Only the nodes that update or the click handlers touch are kept in fields.
     */
    private void createDoctorLayout(Context context) {
        doctorBlock = new LayoutNode(context);
        contLo.appendChild(doctorBlock);
        doctorBlock.setDisplay(YogaDisplay.NONE);
        doctorBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        doctorBlock.setAlignItems(YogaAlign.STRETCH);
        {
            LayoutNode doctorInfo = new LayoutNode(context);
            doctorBlock.appendChild(doctorInfo);
            doctorInfo.setFlexDirection(YogaFlexDirection.ROW);
            doctorInfo.setAlignItems(YogaAlign.FLEX_START);
            {
                LayoutNode infoLo = new LayoutNode(context);
                doctorInfo.appendChild(infoLo);
                infoLo.setFlex(1);
                infoLo.setFlexDirection(YogaFlexDirection.COLUMN);
                infoLo.setAlignItems(YogaAlign.STRETCH);
                {
                    doctorName = new LayoutTextLabel(context);
                    doctorName.applyStyles("label.header1.black");
                    doctorName.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-5));
                    infoLo.appendChild(doctorName);

                    {
                        doctorPosition = new LayoutTextLabel(context);
                        doctorPosition.applyStyles("label.gray");
                        doctorPosition.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
                        infoLo.appendChild(doctorPosition);
                    }
                    {
                        doctorAddresses = new LayoutTextLabel(context);
                        doctorAddresses.applyStyles("label.black");
                        infoLo.appendChild(doctorAddresses);
                    }
                }
                {
                    doctorPhoto = new ImageView(context);
                    // FIT_CENTER scales the whole image to fit inside the fixed 70 by 90 dp box
                    // without cropping.
                    doctorPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LayoutNode photoLo = new LayoutNode(doctorPhoto);
                    doctorInfo.appendChild(photoLo);
                    photoLo.setHeight(DensityUtils.dpToPxInt(90));
                    photoLo.setWidth(DensityUtils.dpToPxInt(70));
                    photoLo.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
                }
            }
            {
                LayoutNode line = new LayoutNode(context);
                line.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
                // Separators here and below are getYdpiScale tall and get their look from the
                // theme's .darkLine style.
                line.setHeight(DensityUtils.getYdpiScale());
                ThemeManager.getInstance().applyStyle(line.view, ".darkLine");
                doctorBlock.appendChild(line);
            }
            {
                LayoutNode todoLo = new LayoutNode();
                todoLo.setFlexDirection(YogaFlexDirection.ROW);
                doctorBlock.appendChild(todoLo);

                phoneBtn = new DoctorIconButton(context);
                phoneBtn.setIcon("\ue0cd");
                // Reads the doctor at click time from the account source rather than from a field,
                // so it uses whatever number the current account holds; a null doctor does
                // nothing.
                phoneBtn.setOnClickListener(view -> {
                    Doctor doctor = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.doctor;
                    if (doctor != null) {
                        Doctor.call(getContext(), doctor.phone);
                    }
                });
                LayoutNode phoneBtnLo = new LayoutNode(phoneBtn);
                todoLo.appendChild(phoneBtnLo);

                LayoutNode spacer = new LayoutNode();
                // The spacer takes all leftover row width, which pushes the open toggle to the far
                // end of the row.
                spacer.setFlex(1);
                todoLo.appendChild(spacer);

                openBtn = new DoctorOpenerButton(context);
                openBtn.setIcon("\ue313");
                // Each tap rotates the arrow and starts the height animation for the current
                // state, then flips the flag. The new value is then passed on to listInfo when
                // that reference is still set and not cleared.
                openBtn.setOnClickListener(view -> {
                    if (open) {
                        openBtn.rotateDown();
                        close();
                        open = !open;
                    } else {
                        openBtn.rotateUp();
                        open();
                        open = !open;
                    }

                    if (listInfo != null && listInfo.get() != null) {
                        listInfo.get().setOpen(open);
                    }
                });
                LayoutNode openBtnLo = new LayoutNode(openBtn);
                todoLo.appendChild(openBtnLo);
            }

            // Clipping keeps the children from drawing past this block's bounds, so they stay
            // hidden at zero height and are cut off during the animation.
            closableBlock = new LayoutNode(context);
            ((ViewGroup) closableBlock.view).setClipChildren(true);
            closableBlock.setFlexDirection(YogaFlexDirection.COLUMN);
            doctorBlock.appendChild(closableBlock);
            {
                // This separator, the colleague button and the colleague list are shown or hidden
                // together by update, depending on whether the doctor has colleagues.
                colleagueLine = new LayoutNode(context);
                {
                    colleagueLine.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
                    colleagueLine.setHeight(DensityUtils.getYdpiScale());
                    ThemeManager.getInstance().applyStyle(colleagueLine.view, ".darkLine");

                    closableBlock.appendChild(colleagueLine);
                }

                {
                    colleagueBtn = new DoctorIconButton(context);
                    colleagueBtn.setIcon("\ue853");
                    colleagueBtn.setCaption(Res.getString("praxis_info_doctor_colleagues"));
                    colleagueLo = new LayoutNode(colleagueBtn);
                    closableBlock.appendChild(colleagueLo);
                }
                {
                    colleagueListLbl = new LayoutTextLabel(context);
                    colleagueListLbl.applyStyles("label.black");
                    colleagueListLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(34));
                    closableBlock.appendChild(colleagueListLbl);
                }

                {
                    LayoutNode line = new LayoutNode(context);
                    line.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
                    line.setHeight(DensityUtils.getYdpiScale());
                    ThemeManager.getInstance().applyStyle(line.view, ".darkLine");

                    closableBlock.appendChild(line);
                }

                {
                    // update fills this block with one link button per doctor link, followed by a
                    // separator, and hides it when there are no links.
                    linksBlk = new LayoutNode(getContext());
                    closableBlock.appendChild(linksBlk);
                }

                {
                    homepageBtn = new DoctorIconButton(context);
                    homepageBtn.setIcon("\ue8b6");
                    homepageBtn.setCaption(Res.getString("my_praxis_details_hompage"));
                    // Opens the praxis URL with ACTION_VIEW. When no installed app can handle it,
                    // startActivity throws ActivityNotFoundException and a short toast is shown
                    // instead; a null doctor does nothing.
                    homepageBtn.setOnClickListener(view -> {
                        Doctor doctor = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.doctor;
                        if (doctor != null) {
                            String url = doctor.getPraxisUrl();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            try {
                                getContext().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(
                                        getContext(),
                                        Res.getString("error_view_webpage_is_not_supported"),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    });
                    LayoutNode homepageBtnLo = new LayoutNode(homepageBtn);
                    closableBlock.appendChild(homepageBtnLo);
                }

                {
                    LayoutNode line = new LayoutNode(context);
                    line.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
                    line.setHeight(DensityUtils.getYdpiScale());
                    ThemeManager.getInstance().applyStyle(line.view, ".darkLine");

                    closableBlock.appendChild(line);
                }

                {
                    scheduleBtn = new DoctorIconButton(context);
                    scheduleBtn.setIcon("\ue192");
                    scheduleBtn.setCaption(Res.getString("my_praxis_details_times"));
                    LayoutNode scheduleBtnLo = new LayoutNode(scheduleBtn);
                    closableBlock.appendChild(scheduleBtnLo);
                }
                {
                    // Holds one row per schedule entry; the rows are built in update.
                    scheduleBlk = new LayoutNode();
                    scheduleBlk.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(5));
                    closableBlock.appendChild(scheduleBlk);
                }
            }
        }
    }

    /**
     * Expands the closable part with automatic height and a 24 dp bottom padding, then runs a
     * layout pass at the current width so the expanded height becomes the animation target. Unlike
     * close, it also calls applyToChildren on contLo before the root view starts animating.
     */
    private void open() {
        Log.d("PraxisCell", "open!");

        closableBlock.setHeightAuto();

        contLo.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(24));
        rootLo.calculateLayout((int) rootLo.view.getWidth(), DensityUtils.dpToPxInt(10));
        animation.setHeight(contLo.getLayoutHeight());
        contLo.applyToChildren();

        rootLo.view.startAnimation(animation);
    }

    /**
     * Toggle the visibility of the doctor fields depending on the cell's
     * state.
     *
     * @param state
     *         State that determines the field that ought to be visible.
     */
    private void setState(State state) {
        // All three blocks are hidden first, so exactly one block is visible after the switch.
        loadingBlock.setDisplay(YogaDisplay.NONE);
        doctorBlock.setDisplay(YogaDisplay.NONE);
        noDoctorBlock.setDisplay(YogaDisplay.NONE);

        Log.d(TAG, "changing state to: " + state);
        switch (state) {
            case LOADING:
                loadingBlock.setDisplay(YogaDisplay.FLEX);
                break;

            case DOCTOR:
                doctorBlock.setDisplay(YogaDisplay.FLEX);

                break;

            case NO_DOCTOR:
                noDoctorBlock.setDisplay(YogaDisplay.FLEX);
                break;

            default:
                // Do nothing
                break;
        }

        // Sizes the cell again at the root's current layout width, because the visible block, and
        // with it the height, may have changed.
        calcSize((int) rootLo.getLayoutWidth());
    }

    /**
     * Set fields displayed by this cell according to the last known
     * {@link Account} of the {@link AccountSource}.
     */
    private synchronized void update() {

        // There are three outcomes. An account that is not ready shows the loading block, and a
        // ready account without a doctor shows the no-doctor prompt. Otherwise every doctor field
        // is filled before the doctor block is shown. The method is synchronized, so two refreshes
        // of the same cell never interleave.
        final Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

        if (account.isReady) {
            if (account.doctor == null) {
                setState(State.NO_DOCTOR);
            } else {
                Log.d(TAG, "setting  doctor to cell " + account.doctor.toString());
                final Doctor doctor = account.doctor;

                String imgURL = doctor.getImageLink();
                // The cache file name is taken from the image URL; if the URL can't be parsed or
                // the name can't be extracted, the error is logged and the name stays missing.png.
                String imgName = "missing.png";

                try {
                    URL url = new URL(imgURL);
                    imgName = NetworkManager.getFileNameFromUrl(url);
                } catch (Exception ex) {
                    Log.e(TAG, "error getting filename from url: " + ex.getMessage());
                }

                File imageFile = null;
                // The photo is looked up at a cache path under ChatService.buildDir("di"); a null
                // path means there is no file to load.
                String fileName = PreferenceStore.resolveCacheFilePath(ChatService.buildDir("di") + imgName, getContext());
                if (fileName != null) {
                    imageFile = new File(fileName);
                }

                Drawable placeHolderIcon = Icons.getIcon("\ue853", DensityUtils.dpToPxInt(70), R.color.darkGray);
                // A URL containing missing.png, or no cache path, shows a static picture: the
                // bundled doctor drawable when the app_var string is "hap", and the placeholder
                // icon otherwise.
                if (imgURL.contains("missing.png") || imageFile == null) {
                    if (Res.getString("app_var").equals("hap")) {
                        doctorPhoto.setImageResource(R.drawable.doctor);
                    } else {
                        doctorPhoto.setImageDrawable(placeHolderIcon);
                    }
                } else {
                    // Otherwise Glide loads the cached file, and the placeholder icon is shown
                    // while loading, on error, and when the source is null.
                    Glide
                            .with(getContext())
                            .load(imageFile)
                            .placeholder(placeHolderIcon)
                            .error(placeHolderIcon)
                            .fallback(placeHolderIcon)
                            .into(doctorPhoto);
                }
                doctorName.setText(doctor.name);
                // Marks the label for measuring again, because new text can change its size; the
                // position and address labels get the same treatment.
                doctorName.dirty();

                doctorPosition.setText(doctor.position);
                doctorPosition.dirty();

                doctorAddresses.setText(doctor.getAllAddresses());
                doctorAddresses.dirty();

                // The caption is the phone number, or a fixed caption when the number is null or
                // empty.
                if (doctor.phone != null && !doctor.phone.isEmpty()) {
                    phoneBtn.setCaption(doctor.phone);
                } else {
                    phoneBtn.setCaption("Anrufen");
                }

                // The colleague separator, button and list appear only when the doctor has at
                // least one colleague.
                if (!doctor.colleagues.isEmpty()) {
                    colleagueLine.setDisplay(YogaDisplay.FLEX);
                    colleagueLo.setDisplay(YogaDisplay.FLEX);
                    colleagueListLbl.setDisplay(YogaDisplay.FLEX);

                    // Names are joined with newlines and then trimmed, so colleagues A and B give
                    // "A\nB\n" and then "A\nB" with no trailing newline.
                    StringBuilder colleagueList = new StringBuilder();
                    for (Colleague colleague : doctor.colleagues) {
                        colleagueList.append(colleague.name).append("\n");
                    }
                    colleagueListLbl.setText(colleagueList.toString().trim());
                } else {
                    colleagueLine.setDisplay(YogaDisplay.NONE);
                    colleagueLo.setDisplay(YogaDisplay.NONE);
                    colleagueListLbl.setDisplay(YogaDisplay.NONE);
                }

                // Buttons are rebuilt when the count differs or when earlier calls left children
                // (which always include a separator), and only the first one gets the first-item
                // flag.
                if (doctor.links.size() != linksBlk.getChildCount() || linksBlk.getChildCount() > 0) {
                    linksBlk.removeChildren();
                    for (int i = 0; i < doctor.links.size(); i++) {
                        boolean first = i == 0;
                        DoctorLinkButton link = new DoctorLinkButton(getContext(), first);

                        linksBlk.appendChild(link);
                    }
                }

                {
                    // Buttons are matched to links by position: link i sets the url and the
                    // caption of child i.
                    int i = 0;
                    for (DoctorLink doctorLink : doctor.links) {
                        DoctorLinkButton linkBtn = ((DoctorLinkButton) linksBlk.getChildAt(i));
                        linkBtn.url = doctorLink.url;
                        linkBtn.setCaption(doctorLink.caption);
                        i++;
                    }
                    // With no links the block is hidden; otherwise a separator is appended after
                    // the buttons and the block is shown.
                    if (doctor.links.isEmpty()) {
                        linksBlk.setDisplay(YogaDisplay.NONE);
                    } else {
                        LayoutNode line = new LayoutNode(getContext());
                        line.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
                        line.setHeight(DensityUtils.getYdpiScale());
                        ThemeManager.getInstance().applyStyle(line.view, ".darkLine");
                        linksBlk.appendChild(line);
                        linksBlk.setDisplay(YogaDisplay.FLEX);
                    }
                }

                // Rows are rebuilt only when the number of schedule entries differs from the
                // current row count. Each row is a 90 dp day label and an info label that takes
                // the remaining width. scheduleLines is replaced along with the rows so both stay
                // in step.
                if (doctor.schedule.size() != scheduleBlk.getChildCount()) {
                    scheduleBlk.removeChildren();

                    scheduleLines = new ArrayList<>();
                    for (DoctorSchedule day : doctor.schedule) {
                        LayoutNode lineLo = new LayoutNode();
                        lineLo.setFlexDirection(YogaFlexDirection.ROW);

                        lineLo.setAlignItems(YogaAlign.FLEX_START);
                        scheduleBlk.appendChild(lineLo);

                        LayoutTextLabel dayLbl = new LayoutTextLabel(getContext());
                        dayLbl.setWidth(DensityUtils.dpToPxInt(90));

                        LayoutTextLabel infoLbl = new LayoutTextLabel(getContext());
                        infoLbl.setFlex(1);

                        lineLo.appendChild(dayLbl);
                        lineLo.appendChild(infoLbl);

                        scheduleLines.add(lineLo);
                    }
                }

                {
                    // Row i is filled from entry i: the day text as given, and the info text
                    // passed through StringHelper.unescapeEntities and marked for measuring again.
                    int i = 0;
                    for (DoctorSchedule day : doctor.schedule) {
                        LayoutNode lineLo = scheduleLines.get(i);

                        ((LayoutTextLabel) lineLo.getChildAt(0)).setText(day.day);
                        ((LayoutTextLabel) lineLo.getChildAt(1)).setText(StringHelper.unescapeEntities(day.text));
                        ((LayoutTextLabel) lineLo.getChildAt(1)).dirty();

                        i++;
                    }
                }

                // Applies the open flag without animation, so a refreshed cell shows the closable
                // part and the arrow in the same state as the flag.
                if (open) {
                    closableBlock.setHeightAuto();
                    contLo.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(24));
                    openBtn.setUp();
                } else {
                    closableBlock.setHeight(0);
                    contLo.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16) - DensityUtils.getYdpiScale());
                    openBtn.setDown();
                }

                // The doctor block is shown only after every field is set, so the size pass in
                // setState measures the final content.
                setState(State.DOCTOR);
            }
        } else {
            setState(State.LOADING);
        }

    }

    /**
     * Refreshes the cell from the account source's current last known account by the same path the
     * constructor uses.
     */
    public void reloadDoctor() {
        update();
    }

    /**
     * Names which of the three top-level blocks setState makes visible.
     */
    private enum State {
        LOADING,
        DOCTOR,
        NO_DOCTOR
    }

    /**
     * Animates the root view's height by writing its layout params on every frame. reset records
     * the current height as the start, setHeight sets the end, and applyTransformation
     * interpolates between them: from 400 px to 100 px, an interpolatedTime of 0.5 gives 400 + 0.5
     * × (100 − 400) = 250.
     */
    private class Animation extends android.view.animation.Animation {
        private float heightFrom;
        private float heightTo;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            rootLo.view.getLayoutParams().height = (int) (heightFrom + interpolatedTime * (heightTo - heightFrom));
            // Requesting layout makes the height just written take effect on the next layout pass.
            rootLo.view.requestLayout();
        }

        @Override
        public void reset() {
            super.reset();
            // Starting an animation on a view resets it, so each run begins from the height the
            // root view has at that moment.
            heightFrom = rootLo.view.getLayoutParams().height;
        }

        public void setHeight(float heightTo) {
            this.heightTo = heightTo;
        }

        /**
         * Returns true because the animation changes the view's size, not only how it is drawn.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
