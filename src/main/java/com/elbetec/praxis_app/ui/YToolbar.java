/*
 * Builds a horizontal Yoga toolbar with a back button, then either a title/subtitle column or a
 * search box in one flex slot, then any buttons added through addRightButton. showCaptions and
 * showSearchBar switch between the caption column and the search block by setting one to FLEX and
 * the other to NONE. Back clicks and search text edits go to listener fields that are null-checked
 * when each event fires, so listeners can be set at any time after construction. A trailing empty
 * focusable node requests focus at the end of the constructor.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class YToolbar extends LayoutNode {
    /**
     * Hold the last values passed to setTitle/setSubtitle, including null, so the getters return
     * them unchanged.
     */
    private String title,subtitle;
    private String searchHint;
    /**
     * Both listeners start as null; events that occur before a listener is set are dropped.
     */
    private BackClickListener backClickListener;
    private OnTextChangedListener textChangedListener;
    private IconButton backButton;
    private LayoutNode searchBlock;
    private LayoutNode textBlock;
    private LayoutTextLabel titleLbl;
    private LayoutTextLabel subtitleLbl;
    private EditText searchField;

    public interface BackClickListener{
        void onBackClick();
    }

    public interface OnTextChangedListener {
        public void onChange(String text);
    }

    public YToolbar(Context context) {
        super(context);

        // Vertical padding of 10dp with asymmetric 16dp left and 11dp right.
        setPadding(YogaEdge.VERTICAL,DensityUtils.dpToPxInt(10));
        setPadding(YogaEdge.LEFT,DensityUtils.dpToPxInt(16));
        setPadding(YogaEdge.RIGHT,DensityUtils.dpToPxInt(11));

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);

        applyStyles(".darkBar");
        // A 4dp elevation makes the bar cast a shadow over the content below it.
        view.setElevation(DensityUtils.dpToPxInt(4));

        backButton = new IconButton(context);
        backButton.applyCaptionStyles(".whiteColored");
        // The field is read at click time, so a listener registered later still receives clicks.
        backButton.setOnClickListener((View v) -> {
            if(backClickListener!=null) backClickListener.onBackClick();
        });

        backButton.setCaption("\ue5c4");
        backButton.getLayout().setMargin(YogaEdge.RIGHT,DensityUtils.dpToPxInt(10));
        // The negative 8dp left margin pulls the button into the 16dp left padding, leaving a net
        // 8dp from the edge.
        backButton.getLayout().setMargin(YogaEdge.LEFT,DensityUtils.dpToPxInt(-8));
        appendChild(backButton.getLayout());


        textBlock = new LayoutNode();
        // Flex 1 lets the caption column take all width not used by the back button and right
        // buttons.
        textBlock.setFlex(1);
        textBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        textBlock.setAlignItems(YogaAlign.STRETCH);
        appendChild(textBlock);

        titleLbl = new LayoutTextLabel(context);
        titleLbl.applyStyles("toolbar");
        textBlock.appendChild(titleLbl);

        subtitleLbl = new LayoutTextLabel(context);
        subtitleLbl.applyStyles("label.whiteColored");
        subtitleLbl.setMargin(YogaEdge.TOP,DensityUtils.dpToPxInt(2));
        // Hidden at first; setSubtitle shows it only for non-empty text.
        subtitleLbl.setDisplay(YogaDisplay.NONE);
        textBlock.appendChild(subtitleLbl);

        searchBlock = new LayoutNode(context);

        final ShadowImage shadowImg = new ShadowImage();
        shadowImg.backgroundColor=0xFFffffff;
        shadowImg.borderRadius=DensityUtils.dpToPxInt(4);
        // White background with 4dp rounded corners drawn by ShadowImage.
        searchBlock.view.setBackground(shadowImg);
        searchBlock.view.setElevation(2);

        searchBlock.setFlex(1);
        searchBlock.setFlexDirection(YogaFlexDirection.ROW);
        searchBlock.setAlignItems(YogaAlign.CENTER);
        searchBlock.setPadding(YogaEdge.HORIZONTAL,DensityUtils.dpToPxInt(5));
        searchBlock.setMargin(YogaEdge.RIGHT,DensityUtils.dpToPxInt(15));
        // Hidden until showSearchBar; it shares the flex-1 slot with textBlock, and only one of
        // the two is displayed at a time.
        searchBlock.setDisplay(YogaDisplay.NONE);
        appendChild(searchBlock);

        LayoutTextLabel searchMag =  new LayoutTextLabel(context);
        searchMag.applyStyles("label.icon.darkGray");
        searchMag.setText("\ue8b6");
        searchMag.setWidth(DensityUtils.dpToPxInt(24));
        searchMag.setHeight(DensityUtils.dpToPxInt(24));
        searchMag.setMargin(YogaEdge.RIGHT,DensityUtils.dpToPxInt(7));
        searchBlock.appendChild(searchMag);

        //inflate edittext
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it enters the layout only through the LayoutNode wrapper
        // created below.
        searchField = (EditText) inflater.inflate(R.layout.searchtoolbar_edittext, null);
        searchField.setId(R.id.search_toolbar_txt);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setFocusableInTouchMode(true);
        searchField.setFocusable(true);
        // Up and left focus targets point back to the field itself, so directional navigation in
        // those directions stays in it.
        searchField.setNextFocusUpId(R.id.search_toolbar_txt);
        searchField.setNextFocusLeftId(R.id.search_toolbar_txt);
        searchField.setGravity(Gravity.CENTER_VERTICAL);
        searchField.setCursorVisible(true);
        searchField.setPadding(0,0,0,0);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, including programmatic ones, and passes the whole
                // current text, not the changed part.
                if(textChangedListener!=null){
                    String pText = s.toString();
                    textChangedListener.onChange(pText);
                }
            }
        });
        // The EditText is wrapped in a LayoutNode so Yoga can size it; flex 1 fills the row beside
        // the 24dp magnifier icon.
        LayoutNode searchFieldNode = new LayoutNode(searchField);
        searchFieldNode.applyStyles("text-field.searchField");
        searchFieldNode.setMinHeight(DensityUtils.dpToPxInt(30));
        searchFieldNode.setFlex(1);
        searchBlock.appendChild(searchFieldNode);

        /* hack to get focus */
        LayoutNode focusNode = new LayoutNode(context);
        // The node has no content; making it focusable and requesting focus gives it the
        // constructor's focus request instead of the search field.
        appendChild(focusNode);
        focusNode.view.setFocusable(true);
        focusNode.view.setFocusableInTouchMode(true);
        focusNode.view.requestFocus();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle(){
        return title;
    }

    public void setBackClickListener(BackClickListener pBackClickListener){
        backClickListener = pBackClickListener;
    }

    public void setDisplayHomeAsUpEnabled(boolean pLink){
        // NONE removes the button from layout entirely, so the caption column moves left into its
        // space.
        if(pLink==true) backButton.getLayout().setDisplay(YogaDisplay.FLEX);
        else backButton.getLayout().setDisplay(YogaDisplay.NONE);
    }

    public void setOnTextChangedListener(OnTextChangedListener pListener){
        textChangedListener = pListener;
    }

    public void setSearchHint(String pHint){
        searchHint = pHint;
        // Only the EditText hint is shown on screen; the stored searchHint has no effect on
        // display.
        searchField.setHint(pHint);
    }

    public void setSubtitle(String text) {
        subtitle = text;
        // Null or empty text hides the label, so neither it nor its 2dp top margin takes space.
        if (subtitle != null && !subtitle.isEmpty()) subtitleLbl.setDisplay(YogaDisplay.FLEX);
        else subtitleLbl.setDisplay(YogaDisplay.NONE);
        subtitleLbl.setText(subtitle);
        // Marks the label for re-measure, since new text can change its size.
        subtitleLbl.dirty();
    }

    public void setTitle(String text){
        title = text;
        titleLbl.setText(title);
        // Forces a new measure pass so a longer or shorter title is laid out again.
        titleLbl.dirty();
    }

    public void showCaptions(){
        searchBlock.setDisplay(YogaDisplay.NONE);
        textBlock.setDisplay(YogaDisplay.FLEX);
    }

    public void showSearchBar(){
        // Shows the search block in place of the captions; it does not focus the field or open the
        // keyboard.
        searchBlock.setDisplay(YogaDisplay.FLEX);
        textBlock.setDisplay(YogaDisplay.NONE);
    }

    public void addRightButton(LayoutNode pNode){
        // Each right button gets a 5dp left gap and is appended after the focus node, so buttons
        // line up at the right end in call order.
        pNode.setMargin(YogaEdge.LEFT,DensityUtils.dpToPxInt(5));
        appendChild(pNode);
    }

    /**
     * Removes focus from the search field and hides the soft keyboard for its window; the keyboard
     * step is skipped if no InputMethodManager is available.
     */
    public void clearFocus() {
        searchField.clearFocus();
        InputMethodManager imm = (InputMethodManager) searchField.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }


}
