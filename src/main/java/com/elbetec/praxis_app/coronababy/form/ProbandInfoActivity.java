/*
 * Shows the consent and information screen that comes before a study's main form. Whether consent
 * was already given is read from the preference "study<id>_consent_key". Study 1 shows an
 * InfoViewCb block, and other studies build a logo, caption, body and consent link from resources
 * named by study id. Without stored consent, Ja and Nein rows switch the start button between
 * active and inactive through setButtonActive. An active click stores consent and opens
 * MainFormActivity with the same study, template and kid extras, while an inactive click stores
 * refusal and shows a dialog.
 */
package com.elbetec.praxis_app.coronababy.form;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.coronababy.InfoViewCb;
import com.elbetec.praxis_app.coronababy.viewBuilder.CaptionBlock;
import com.elbetec.praxis_app.coronababy.viewBuilder.Paragraph;
import com.elbetec.praxis_app.coronababy.viewBuilder.RoundedButton;
import com.elbetec.praxis_app.ui.Image;
import com.elbetec.praxis_app.ui.formrenderer.fields.RadioScalaViewRow;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import app.storage.PreferenceStore;
import app.core.Res;

public class ProbandInfoActivity extends ToolbarActivity {


    /**
     * Form source, template id, kid id and study id come from the intent and are passed on
     * unchanged to MainFormActivity.
     */
    private String formSource;
    private int formTemplateId;

    private String kidId;

    private int studyId;

    private LayoutNode scrollPane;

    /**
     * True when consent is stored or the Ja row is chosen. It picks the title, the content variant
     * and the button's starting state.
     */
    private boolean acceptAll;

    private RoundedButton startBtn;

    /**
     * Each call replaces the button's click listener and colour, so the last Ja or Nein choice
     * decides what a click does. For study 3 the key written is "study3_consent_key".
     */
    private void setButtonActive(boolean active) {
        String consentBy = "study" + studyId + "_consent_key";

        if(active) {

            startBtn.setBtnColor("#3ba045");//main action button color
            acceptAll=true;
            startBtn.view.setOnClickListener(v ->{
                PreferenceStore.getDefaultPreferences().edit().putBoolean(consentBy, true).apply();
                Intent intent = new Intent(ProbandInfoActivity.this, MainFormActivity.class);
                if (formSource != null) {
                    intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC", formSource);
                }
                intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", studyId);
                intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID", formTemplateId);
                intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID",kidId);

                // The consent screen is finished as the form opens, so going back does not return
                // to it.
                finish();
                startActivity(intent);
            });
        }else{
            startBtn.setBtnColor("#b2e4b6");
            acceptAll=false;
            startBtn.view.setOnClickListener(v ->{
                // Choosing Nein also overwrites any earlier stored consent with false.
                PreferenceStore.getDefaultPreferences().edit().putBoolean(consentBy, false).apply();
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(Res.getString("coronababy_consent_agree_not_match"));
                alert.setPositiveButton("OK", null);
                alert.show();
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden, since the screen has no text input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



        this.formSource = getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_SRC");
        this.studyId = getIntent().getIntExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", 1);
        this.formTemplateId = getIntent().getIntExtra("com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID",-1);
        this.kidId=getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID");

        String consentBy = "study" + studyId + "_consent_key";
        acceptAll = PreferenceStore.getDefaultPreferences().getBoolean(consentBy, false);

        this.toolbar.setTitle(Res.getString(  "corona_baby_probandinfo_title"));

        // Without stored consent the title names the consent step instead of the participant
        // information.
        if(!acceptAll){
            toolbar.setTitle(Res.getString(  "corona_baby_consent"));
        }

        // White
        this.root.view.setBackgroundColor(0xFFFFFFFF);

        // scrollpane
        ScrollView scrollView = new ScrollView(this);
        // The ScrollView node takes flex 1 so it fills the space under the toolbar, and the inner
        // scrollPane node holds all content.
        LayoutNode scroll = new LayoutNode(scrollView);
        scroll.setFlex(1);
        scroll.setOverflow(YogaOverflow.SCROLL);
        scroll.setFlexDirection(YogaFlexDirection.COLUMN);
        scroll.setAlignItems(YogaAlign.STRETCH);
        this.root.appendChild(scroll);


        this.scrollPane = new LayoutNode(this);
        this.scrollPane.setOverflow(YogaOverflow.SCROLL);
        scroll.appendChild(scrollPane);



            // Study 1 uses the same InfoViewCb content in both cases, and its last flag is set
            // only while consent is still outstanding.
            if (studyId == 1) {
                if (acceptAll) {
                    InfoViewCb viewCb = new InfoViewCb(this, "einwilligung", false);
                    this.scrollPane.appendChild(viewCb);
                } else {
                    InfoViewCb viewCb = new InfoViewCb(this, "einwilligung", true);
                    this.scrollPane.appendChild(viewCb);
                }


            }else{

                // Logo, caption, body and link texts are all looked up by study id, so a new study
                // needs matching assets and strings.
                String filename = "data/images/study" + studyId + "_logo.png";
                Image image = new Image(this, filename);
                image.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(32));
                this.scrollPane.appendChild(image);


                CaptionBlock caption = new CaptionBlock(this, Res.getString( "study" + studyId + "_consent_caption"));
                caption.setMainColor("study" + studyId + "-color");

                this.scrollPane.appendChild(caption);


                Paragraph body = new Paragraph(this, Res.getString( "study" + studyId + "_consent_body"), false);
                body.applyStyles("label.black");
                body.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(32));
                this.scrollPane.appendChild(body);


                // consent url
                Paragraph consentUrl = new Paragraph(this, Res.getString( "study" + studyId + "_consent_url_text"), false);
                consentUrl.applyStyles("label.link.small");
                consentUrl.view.setOnClickListener(v -> {

                    String url = Res.getString( "study" + studyId + "_consent_url");
                    String newurl = "study" + studyId + "_consent_url";
                    // When the lookup returns the key name itself, the string is treated as
                    // undefined and a portal PDF address built from the study id is used instead.
                    if (url.equals(newurl)) {
                        url = "https://study-portal.example/system/einwilligung_studie_" + studyId + ".pdf";
                    }
                    Uri uri = Uri.parse(url);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("ToolbarActivity", "No application can handle the link");
                    }
                });
                this.scrollPane.appendChild(consentUrl);
            }





        // The button caption is also chosen per study, and the button is created before
        // setButtonActive, which needs it.
        this.startBtn = new RoundedButton(this, Res.getString( "study"+this.studyId+ "_consent_btn"), false);


        startBtn.setTextWhite();

        startBtn.setMargin(YogaEdge.BOTTOM,DensityUtils.dpToPxInt(30));

        if(!acceptAll) {

            // Without stored consent the button starts inactive and neither radio row is selected
            // until the user picks one.
            setButtonActive(false);
            LayoutNode radioLayout = new LayoutNode(this);
            radioLayout.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(20));
            radioLayout.setFlexDirection(YogaFlexDirection.ROW);

            this.scrollPane.appendChild(radioLayout);

            RadioScalaViewRow nativeRadioBtnYes = new RadioScalaViewRow("Ja", "Ja", this);
            nativeRadioBtnYes.setActive(false);
            nativeRadioBtnYes.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(30));
            radioLayout.appendChild(nativeRadioBtnYes);

            RadioScalaViewRow nativeRadioBtnNo = new RadioScalaViewRow("Nein", "Nein", this);
            nativeRadioBtnNo.setActive(false);
            radioLayout.appendChild(nativeRadioBtnNo);


            // The rows do not form a native radio group, so each click selects its own row and
            // clears the other.
            nativeRadioBtnYes.view.setOnClickListener(v -> {
                nativeRadioBtnYes.setActive(true);
                nativeRadioBtnNo.setActive(false);
                setButtonActive(true);
            });


            nativeRadioBtnNo.view.setOnClickListener(v -> {
                nativeRadioBtnNo.setActive(true);
                nativeRadioBtnYes.setActive(false);
                setButtonActive(false);
            });


        }else{
            // With consent already stored, the radio rows are skipped and the button works at
            // once.
            setButtonActive(true);

        }



         // The button is appended last, so it sits below the radio rows or the consent text.
         this.scrollPane.appendChild(startBtn);


        this.attachLayoutListeners();
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        // Lays out the Yoga tree for the first measured size, and onLayoutChange does the same on
        // every later size change.
        super.onFirstLayoutPass(width, height);
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
