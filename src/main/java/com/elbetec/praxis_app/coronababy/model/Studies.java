/*
 * Keeps a list of studies and their forms, built from a server JSON response and stored as an XML
 * file in local storage. saveStudies parses the JSON into the instance list through
 * parseResponseToObject and parseStudies, turns that list into a DOM document with convertToXML,
 * serializes it without an XML declaration and replaces the stored file. The static loaders do not
 * use the instance list; each call re-reads and parses the file through loadStudies. Each load
 * also writes consent, completion and status values to the default preferences, and posts a
 * "studies_updated" account message when a study's status rose above its saved value.
 */
package com.elbetec.praxis_app.coronababy.model;

import android.util.Log;
import android.util.Pair;

import app.core.ServiceLocator;
import app.core.Res;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.StringHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Studies {

    /**
     * The one file name shared by saving, loading and deleting, so all of them act on the same
     * stored data.
     */
    private static final String STUDY_FILENAME = "studies.xml";
    private static final String TAG = "ss:";

    /**
     * Filled only by parseStudies and read only by convertToXML. The static loaders build their
     * own lists from the file.
     */
    public ArrayList<Study> studies = new ArrayList<>();


    /**
     * Returns the first study whose name matches exactly. It returns null when there is no match,
     * the file is missing, or parsing stopped before the study was reached. Each call re-reads the
     * file and repeats loadStudies' preference writes.
     */
    public static Study loadStudy(String studyName) {
        for (Study study : loadStudies()) {
            Log.d(TAG, "got study: " + study.name);
            if (study.name.equals(studyName)) {
                return study;
            }
        }
        return null;
    }

    /**
     * A study id can appear once for each kid, because parseStudies copies the kid's id into every
     * study under that kid. Matching on both values therefore picks that kid's copy.
     */
    public static Study loadStudy(int studyId ,String kidId) {
        for (Study study : loadStudies()) {
            Log.d(TAG, "got study: " + study.name);
            if (study.id == studyId  && study.kidId.equals(kidId) ) { return study; }
        }
        return null;
    }

    /**
     * Matches on id alone, so when several kids share a study id this returns whichever copy comes
     * first in the file.
     */
    public static Study loadStudy(int studyId ) {
        for (Study study : loadStudies()) {
            Log.d(TAG, "got study: " + study.name);
            if (study.id == studyId   ) { return study; }
        }
        return null;
    }

    public Studies() {
        Log.d(TAG, "Studies initialising...");
    }

    /**
     * After deletion loadStudies finds no file and returns an empty list.
     */
    public static void cleanStudies() {
        LocalStorage.delete(STUDY_FILENAME);
    }

    /**
     * Writes one "study" element per entry under a single "studies" root, with each form as a
     * "formular" child. Every value is stored as an attribute, using the names loadStudies reads
     * back.
     */
    private Document convertToXML() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();

        Element studies = doc.createElement("studies");
        doc.appendChild(studies);

        for (int i = 0; i < this.studies.size(); i++) {
            ArrayList<Formular> formulars = this.studies.get(i).formulars;
            Element study = doc.createElement("study");
            study.setAttribute("id", String.valueOf(this.studies.get(i).id));
            study.setAttribute("name", this.studies.get(i).name);
            study.setAttribute("status", String.valueOf(this.studies.get(i).status));
            study.setAttribute("kid_id", this.studies.get(i).kidId);
            study.setAttribute("consent_accepted", String.valueOf(this.studies.get(i).consentAccepted));
            for (int n = 0; n < formulars.size(); n++) {
                Element formular = doc.createElement("formular");
                Formular _formular = formulars.get(n);
                formular.setAttribute("title", _formular.title);
                formular.setAttribute("content", _formular.content);
                formular.setAttribute("result_text", _formular.result_text);
                formular.setAttribute("xml_template", _formular.xml_template);
                formular.setAttribute("encrypted", _formular.encrypted ? "true" : "false");
                formular.setAttribute("completed", _formular.completed ? "true" : "false");
                formular.setAttribute("template_id", String.valueOf(_formular.template_id));
                formular.setAttribute("id", String.valueOf(_formular.id));
                formular.setAttribute("sent", String.valueOf(_formular.sent));
                formular.setAttribute("valid_until_info_text", _formular.validUntilInfo);
                formular.setAttribute("user_id", _formular.userId);
                formular.setAttribute("user_name", _formular.userName);

                // Written only when set, which is why loadStudies checks whether the attribute
                // exists before reading it.
                if ( _formular.validUntilDateString != null)
                    formular.setAttribute("valid_until", _formular.validUntilDateString);
                study.appendChild(formular);
            }
            studies.appendChild(study);
        }
        return doc;
    }

    /**
     * Returns an empty list when the file is missing. On any other failure it logs and returns
     * what was parsed so far. A study is added before its fields are read, so it can come back
     * only partly filled.
     */
    public static List<Study> loadStudies() {
        List<Study> studies = new ArrayList<>();
        try {
            if (!LocalStorage.fileExists(STUDY_FILENAME)) {
                return studies;
            }

            String xmlString = LocalStorage.readString(STUDY_FILENAME);

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            boolean shouldNotify = false;
            // Finds "study" elements at any depth, in document order.
            NodeList studyList = doc.getElementsByTagName("study");
            for (int i = 0; i < studyList.getLength(); i++) {
                Node studyNode = studyList.item(i);

                NamedNodeMap properties = studyNode.getAttributes();

                Study study = new Study();
                // Added before parsing, so a failure further down still leaves this study in the
                // returned list.
                studies.add(study);
                try {
                    // Only a DOMException falls back to id 1. A missing attribute or a non-numeric
                    // value escapes to the outer handler and ends the whole load.
                    study.id = Integer.parseInt(StringHelper.unescapeEntities(
                            properties.getNamedItem("id").getNodeValue()));
                } catch (DOMException e) {
                    Log.d(TAG, "error by parse id: " + e);
                    study.id = 1;
                }
                study.name = StringHelper.unescapeEntities(properties.getNamedItem("name").getNodeValue());
                study.kidId = StringHelper.unescapeEntities(
                        properties.getNamedItem("kid_id").getNodeValue());
                try {
                    study.consentAccepted = StringHelper.unescapeEntities(
                            properties.getNamedItem("consent_accepted").getNodeValue()).equals("true");
                } catch (DOMException e) {
                    Log.d(TAG, "error by parse study.consentAccepted: " + e);
                    study.consentAccepted = false;
                }

                Log.d(TAG, "loading study: " + study.name);
                // Every child node of the study is read as a form and must carry the attributes
                // written by convertToXML.
                NodeList formularsList = studyNode.getChildNodes();
                for (int n = 0; n < formularsList.getLength(); n++) {
                    Formular formular = new Formular();
                    Node formularNode = formularsList.item(n);
                    NamedNodeMap formularProperties = formularNode.getAttributes();

                    formular.title = StringHelper.unescapeEntities(
                            formularProperties.getNamedItem("title").getNodeValue());
                    formular.id = Long.parseLong(StringHelper.unescapeEntities(formularProperties.getNamedItem("id").getNodeValue()));
                    // Any form id other than -1 sets a consent flag keyed by study id, for example
                    // "study3_consent_key" for study 3. parseStudies uses a different key built
                    // from the study name.
                    if ( formular.id != -1l) {
                        final String KEY_CONSENT = "study"+study.id+"_consent_key";
                        PreferenceStore.getDefaultPreferences().edit().putBoolean(KEY_CONSENT, true).apply();
                    }
                    // Form elements do not store a kid id, so the parent study's attribute is
                    // copied onto each form.
                    formular.kidId = StringHelper.unescapeEntities(properties.getNamedItem("kid_id").getNodeValue());
                    formular.xml_template = StringHelper.unescapeEntities(formularProperties.getNamedItem("xml_template").getNodeValue());
                    formular.encrypted = StringHelper.unescapeEntities(formularProperties.getNamedItem("encrypted").getNodeValue()).equalsIgnoreCase("true");
                    formular.template_id = Integer.parseInt(StringHelper.unescapeEntities(formularProperties.getNamedItem("template_id").getNodeValue()));
                    formular.content = StringHelper.unescapeEntities(formularProperties.getNamedItem("content").getNodeValue());
                    // Optional attributes are copied only when present and non-empty. Otherwise
                    // the field keeps the value a new Formular starts with.
                    if (formularProperties.getNamedItem("result_text") != null && !formularProperties.getNamedItem("result_text").getNodeValue().isEmpty()) {
                        formular.result_text = StringHelper.unescapeEntities(formularProperties.getNamedItem("result_text").getNodeValue());
                    }
                    if (formularProperties.getNamedItem("user_id") != null && !formularProperties.getNamedItem("user_id").getNodeValue().isEmpty()) {
                        formular.userId = StringHelper.unescapeEntities( formularProperties.getNamedItem("user_id").getNodeValue());
                    }
                    if (formularProperties.getNamedItem("user_name") != null && !formularProperties.getNamedItem("user_name").getNodeValue().isEmpty()) {
                        formular.userName = StringHelper.unescapeEntities( formularProperties.getNamedItem("user_name").getNodeValue());
                    }
                    if (formularProperties.getNamedItem("valid_until_info_text") != null && !formularProperties.getNamedItem("valid_until_info_text").getNodeValue().isEmpty()) {
                        formular.validUntilInfo = StringHelper.unescapeEntities( formularProperties.getNamedItem("valid_until_info_text").getNodeValue());
                    }
                    if (formularProperties.getNamedItem("valid_until") != null) {
                        try {
                            formular.validUntilDateString = StringHelper.unescapeEntities( formularProperties.getNamedItem("valid_until").getNodeValue());
                        } catch (DOMException e) {
                            Log.e(TAG, "error by parse formular.validUntil: " + e);
                        }
                    }
                    // Both sent and completed are required here, although convertToXML writes
                    // completed as "true" or "false" and sent as a number.
                    formular.sent = Integer.parseInt(StringHelper.unescapeEntities(formularProperties.getNamedItem("sent").getNodeValue()));
                    formular.completed = StringHelper.unescapeEntities(formularProperties.getNamedItem("completed").getNodeValue()).equals("true");
                    // A sent value of 1 records the form as completed under its id, for example
                    // "completed 42".
                    if (formular.sent == 1) {
                        PreferenceStore.getDefaultPreferences().edit().putBoolean("completed " + formular.id, true).apply();
                    }
                    study.formulars.add(formular);
                }
                // Status is read after the forms, so a failing form attribute leaves the study at
                // its default status.
                study.status = Integer.parseInt(StringHelper.unescapeEntities(properties.getNamedItem("status").getNodeValue()));

                // Stores the form count of study 1. If several kids have study 1, the last one
                // parsed wins.
                if(study.id == 1) {
                    Log.d(TAG, "number of forms: "+study.formulars.size());
                    PreferenceStore.getDefaultPreferences().edit().putInt("corona_baby_formular_number", study.formulars.size()).apply();
                }

                // One key per study and kid, for example study 2 for kid "k" gives
                // "study2_k_user_status". The default -2 is below the -1 fallback status, so a
                // first sighting of any status from -1 up counts as new.
                String key = "study" + study.id+"_" + study.kidId + "_user_status";
                int savedStatus = PreferenceStore.getDefaultPreferences().getInt(key, -2);
                int newStatus = study.status;
                Log.d(TAG, "new form status: " + newStatus);
                // The stored status only ever rises. A lower status from the file is neither saved
                // nor reported.
                if (savedStatus < newStatus) {
                    Log.d(TAG, "new form status: " + newStatus  + ", for studyId: " + study.id + ", kidId: "+study.kidId);
                    PreferenceStore.getDefaultPreferences().edit().putInt(key, newStatus).apply();
                    shouldNotify = true;
                }
            }
            // At most one message per call, however many studies changed.
            if (shouldNotify) {
                ServiceLocator.getInstance().getService(AppMessageService.class)
                        .post(new AppMessageEvent("studies_updated").type("account"));
            }
        } catch (Exception e) {
            Log.w(TAG, "error by parse:" + e.getMessage());
        }
        return studies;
    }

    /**
     * Scans only the first study matching both id and kid that holds a form with this template id.
     * If a matching study has no such form, the search continues with later studies. Returns null
     * if nothing matches.
     */
    public static Pair<Study, Formular> loadStudyFormular(int studyId, String kidId, int template_id) {
        for (Study study : loadStudies()) {
            Log.d(TAG, "got study: " + study.name);
            if (study.id == studyId && study.kidId.equals(kidId)) {
                for (Formular formular : study.formulars) {
                    if (formular.template_id == template_id) {
                        return Pair.create(study, formular);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Expects an object with a "kids" array and reads each kid's "studies" and "inactive_studies"
     * into the same list, active ones first. Results are appended and the list is not cleared
     * here. A JSON error stops parsing but keeps the studies already added.
     */
    private void parseResponseToObject(String studiesString){
        try {
            JSONObject studies = new JSONObject(studiesString);
            // An empty object is routed through the NullPointerException handler below, so nothing
            // is added.
            if (studies.length() <= 0)
                throw new NullPointerException();
            JSONArray kids = studies.getJSONArray("kids");
            if (kids.length() <= 0) {
                return;
            }
            for (int i = 0; i < kids.length(); i++) {
                JSONObject kid = kids.getJSONObject(i);
                if (kid.has("studies")) {
                    JSONArray activeStudies = kid.getJSONArray("studies");
                    if (activeStudies.length() > 0) {
                        parseStudies(activeStudies, kid);
                    }
                }
                if (kid.has("inactive_studies")) {
                    JSONArray inactiveStudies = kid.getJSONArray("inactive_studies");
                    if (inactiveStudies.length() > 0) {
                        parseStudies(inactiveStudies, kid);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A study's id, name and status fall back to -1, "" and -1 when absent. The kid's "kid_id" and
     * each study's "formulars" are required, and missing either throws out of the whole parse.
     * Each study is added only after all its forms are read.
     */
    private void parseStudies(JSONArray series, JSONObject childrenInfo) throws JSONException {
        for (int i = 0; i < series.length(); i++) {
            Study study = new Study();
            JSONObject serie = series.getJSONObject(i);
            study.id = serie.has("id") ? serie.getInt("id") : -1;
            study.name = serie.has("name") ? serie.getString("name") : "";
            study.status = serie.has("status") ? serie.getInt("status") : -1;
            study.kidId = childrenInfo.getString("kid_id");
            JSONArray forms = serie.getJSONArray("formulars");
            for (int j = 0; j < forms.length(); j++) {
                Formular formular = new Formular();
                JSONObject form = forms.getJSONObject(j);
                formular.template_id = form.has("template_id") ? form.getInt("template_id") : -1;
                formular.id = form.has("id") ? form.getLong("id") : -1L;
                // Any form with a positive id marks the study's consent as accepted. It also
                // stores the consent flag under a key built from the resource string for the study
                // name, not from the study id.
                if ( formular.id > 0) { study.consentAccepted = true;
                    // setting consent to true
                    final String KEY_CONSENT = Res.getString(study.name)+"_consent_key";
                    PreferenceStore.getDefaultPreferences().edit().putBoolean(KEY_CONSENT, true).apply();
                }
                formular.kidId = study.kidId;
                formular.title = form.has("title") ? form.getString("title") : "";
                try {
                    // getBoolean also accepts the strings "true" and "false". Any other value
                    // throws and is turned into false here.
                    formular.encrypted = form.has("encrypted") && form.getBoolean("encrypted");
                } catch (JSONException e) {
                    formular.encrypted = false;
                    Log.e(TAG, "error when parsing formular.encrypted. " + e.getMessage());
                }
                try {
                    formular.completed = form.has("completed") && form.getBoolean("completed");
                } catch (JSONException e) {
                    formular.completed = false;
                    Log.e(TAG, "error when parsing formular.completed. " + e.getMessage());
                }
                // Defaults to -1, so loadStudies' check for 1 does not count a missing value as
                // sent.
                formular.sent = form.has("sent") ? form.getInt("sent") : -1;
                formular.content = form.has("content") ? form.getString("content") : "";
                // Android's org.json returns a JSON null as the text "null", so it is mapped to an
                // empty string here and in the three blocks below.
                if (form.has("result_text")) {
                    formular.result_text = form.getString("result_text");
                    if (formular.result_text.equals("null")) formular.result_text = "";
                }
                if (form.has("user_id")) {
                    formular.userId = form.getString("user_id");
                    if (formular.userId.equals("null")) formular.userId = "";
                }
                if (form.has("user_name")) {
                    formular.userName = form.getString("user_name");
                    if (formular.userName.equals("null")) formular.userName = "";
                }
                if (form.has("valid_until_info_text")) {
                    formular.validUntilInfo = form.getString("valid_until_info_text");
                    if (formular.validUntilInfo.equals("null")) formular.validUntilInfo = "";
                }
                if ( form.has("valid_until") ){
                    try {
                        formular.validUntilDateString = form.getString("valid_until");
                    } catch (Exception e) {
                        Log.e(TAG, "error when parsing formular.validUntil. " + e.getMessage());
                    }
                }
                formular.xml_template = form.has("xml_template") ? form.getString("xml_template") : "";
                study.formulars.add(formular);
            }
            studies.add(study);
        }
    }

    /**
     * An empty response returns before anything is parsed or written. Any other text replaces the
     * stored file with whatever the instance list holds after parsing, even if parsing added
     * nothing.
     */
    public void saveStudies(String studies) {
        if (studies.isEmpty()) {
            Log.e(TAG, "response of the server is null");
            return;
        }
        Log.d(TAG, "study response from server: " + studies);
        parseResponseToObject(studies);

        try {
            Document doc = convertToXML();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            StreamResult output = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, output);
            // The old file is deleted only after conversion and serialization have succeeded. If
            // either throws, the catch skips both the delete and the save, so the previous data
            // stays.
            cleanStudies();
            LocalStorage.saveString(STUDY_FILENAME, sw.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error by parse XML:" + e.getMessage());
        }
    }
}
