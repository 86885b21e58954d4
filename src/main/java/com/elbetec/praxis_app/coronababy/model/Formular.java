/*
 * Represents one form of a study and uploads its filled-in content to the practice backend. Static
 * lookups search a Study's formulars list by template id, kid id or title. The upload methods
 * mostly share one pattern: when the server id is -1, fall back to the id cached in
 * SharedPreferences under "corona_baby_form_id" + template id + kid id, then POST to create the
 * form content or PUT to update it at that id. uploadCompletedForm writes a newly created id back
 * to preferences, while the Observable variants hand the resulting id to the subscriber.
 */
package com.elbetec.praxis_app.coronababy.model;

import android.content.SharedPreferences;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import network.RequestParams;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import json.FormValues;
import json.FormValuesBuilder;

import network.ApiClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * This is the DAO (Data Access Object) for the formulars/forms.
 */

public class Formular {
	/**
	 * Log tag for most android.util.Log calls in this class.
	 */
	private static final String TAG = "Formular:";
	
	public String title = "";
	public boolean encrypted = false;
	public boolean completed = false;
	public String xml_template = "";
	public int template_id = -1;
	public String content = "";
	public String result_text = "";
	public int sent = -1;
	/**
	 * Server id of the form content; -1 means no server record is known yet, which makes the
	 * upload methods choose POST. It is volatile because uploadFormContentForm assigns it inside
	 * an Rx callback that runs on the io scheduler.
	 */
	public volatile Long id = -1L; // id auf dem Server
	/**
	 * Part of the preference key for the cached server id, and sent as kid_id in request bodies.
	 */
	public String kidId = "";
	public String userId = "";
	public String userName = "";
	public String validUntilDateString = "";
	public String validUntilInfo = "";

	/**
	 * Returns the first form whose template id matches, or null when study is null or nothing
	 * matches.
	 */
	public static Formular loadFormular(Study study, int template_id) {
		if (study == null) return null;
		for (Formular form : study.formulars) {
			if (form.template_id == template_id) return form;
		}
		return null;
	}

	/**
	 * An empty kidId acts as a wildcard: with template_id 3 and kidId "", the first form with
	 * template 3 is returned whatever its kid.
	 */
	public static Formular loadFormular(Study study, int template_id, String kidId) {
		if (study == null) return null;
		for (Formular form : study.formulars) {
			if (form.template_id == template_id && (form.kidId.equals(kidId) || kidId.isEmpty())) return form;
		}
		return null;
	}

	/**
	 * Matches titles case-insensitively and returns the first hit, or null.
	 */
	public static Formular loadFormular(Study study, String title) {
		if (study == null) return null;
		for (Formular form : study.formulars) {
			if (form.title.equalsIgnoreCase(title)) return form;
		}
		return null;
	}

	/**
	 * Returns the study's own list, so changes to it affect the study.
	 */
	public static List<Formular> loadFormulars(Study study) {
		return study.formulars;
	}

	/**
	 * Marks this form as sent and completed with a PUT to form_contents/<id>.json, wrapping the
	 * content with the patient id and token from the current credentials.
	 */
	public Observable setFormAsSent(FormValues formContent) {
		String urlPath = "form_contents/" + this.id + ".json";
		UserCredentials u = AccountInfo.getInstance().getCredentials();
		FormValues fc = FormValuesBuilder.object()
				.put("sent", "1")
				.put("completed", "1")
				.put("kid_id", kidId)
				.put("content", formContent).getJson();
		FormValues vals = FormValuesBuilder.object()
				.put("patient_id", u.getUserId())
				.put("patient_token", u.getToken())
				.put("form_content", fc).getJson();

		// The request body travels to the networking service inside a Response under the key
		// "request".
		Response whoaResponse = new Response("set_form_as_sent");
		whoaResponse.set("request", vals);
		return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest("PUT", urlPath, null, whoaResponse);
	}

	/**
	 * Static variant for a form known only by its id; the body carries just the sent flag, leaving
	 * completed and content untouched.
	 */
	public static Observable setFormAsSent(Long formId) {
		String urlPath = "form_contents/" + formId + ".json";
		UserCredentials u = AccountInfo.getInstance().getCredentials();
		FormValues fc = FormValuesBuilder.object()
				.put("sent", "1")
				.getJson();
		FormValues vals = FormValuesBuilder.object()
				.put("patient_id", u.getUserId())
				.put("patient_token", u.getToken())
				.put("form_content", fc).getJson();
		Response whoaResponse = new Response("set_form_as_sent");
		whoaResponse.set("request", vals.toString());
		return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest("PUT", urlPath, null, whoaResponse);
	}
	
	/**
	 * Uploads the form to the PraxisApi. Sync call.
	 */
	public void uploadCompletedForm(FormValues formContent, String sentStatus) {
		String formTemplateId = Integer.toString(this.template_id);
		
		// Restores a previously created id so a repeat upload updates instead of creating a
		// duplicate; if nothing is cached, id stays -1.
		if (this.id == -1L) {
			SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
			Long formId = prefs.getLong("corona_baby_form_id" + formTemplateId + kidId, -1L);
			this.id = formId;
		}
		
		// Example: id 42 gives PUT form_contents/42.json; id -1 gives POST form_contents.json.
		String method = this.id == -1L ? "POST" : "PUT";
				
		FormValuesBuilder formsBuilder = FormValuesBuilder.object();
		UserCredentials u = AccountInfo.getInstance().getCredentials();
		formsBuilder.put("sent", sentStatus)
				.put("completed", "1")
				.put("kid_id", kidId)
				.put("content", formContent);
		
		// Only creation sends template id, key bundle, notice and patient id inside form_content;
		// updates omit them.
		if (method.equals("POST")) {
			formsBuilder.put("form_template_id", formTemplateId)
				.put("key_bundle_id", "0")
						.put("notice", "prod_android")
				.put("patient_id", u.getUserId());
		}
		
		FormValuesBuilder valsBuilder = FormValuesBuilder.object();
		valsBuilder.put("patient_id", u.getUserId()).put("patient_token", u.getToken());
		valsBuilder.put("form_content", formsBuilder.getJson());
		
		FormValues vals = valsBuilder.getJson();
		String urlPath = method.equals("POST") ? "form_contents.json" : "form_contents/" + this.id + ".json";
		
		Response whoaResponse = new Response("upload_completed_formcontents");
		whoaResponse.set("request", vals);
		
		// Blocks the calling thread until the request finishes; the returned Response replaces the
		// local one so its status and json can be read.
		whoaResponse = ServiceLocator.getInstance().getService(NetworkingService.class).performSyncBackendJSONRequest(method, urlPath, null, whoaResponse);

		// An id still at -1 here means the call was a POST, so a successful response should
		// contain the new record's id.
		if (this.id == -1L && whoaResponse.status == Response.Status.SUCCESS) {
			FormValues resData = (FormValues)whoaResponse.find("json");
			// Expects a reply shaped like {"form_content":{"id":...}}.
			Long formId = resData.getObject("form_content").getObject("id").asLong();
			if (formId != null) {
				android.util.Log.d(TAG, "ss: form saved successfully, got id: " + formId);
				this.id = formId;
				SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
				// Caching the id under the same key read above makes later uploads for this
				// template and kid use PUT.
				prefs.edit().putLong("corona_baby_form_id" + formTemplateId + kidId, formId).apply();
			}
		}
	}

	/**
	 * Uploads the form to the PraxisApi.
	 */
	public Observable<Long> uploadFormContent(FormValues formContent, String sentStatus, String completed) {
		String formTemplateId = Integer.toString(this.template_id);
		
		if (this.id == -1L) {
			SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
			Long formId = prefs.getLong("corona_baby_form_id" + formTemplateId + kidId, -1L);
			this.id = formId;
		}
		
		// Decided once when this method is called, not when the Observable is subscribed; final so
		// the lambdas below can read it.
		final String method = this.id == -1L ? "POST" : "PUT";

		android.util.Log.d(TAG, "id " + this.id);
		android.util.Log.d(TAG, "method " + method);

		// Waits for the first account that reports ready, then checks the connection state once;
		// without a connection the stream fails with a localized error message.
		return ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
				.filter(acc -> acc.isReady)
				.take(1)
				.flatMap(acc ->
						ServiceLocator.getInstance().getService(ApiClient.class)
								.observeConnectionState()
								.take(1)
								.map(state -> {
									if (!state.isConnected()) {
										android.util.Log.e(TAG, "no internet, emitting error");
										throw new RuntimeException(Res.getString("error_no_internet_connection"));
									}
									return acc;
								})
				)
								.map(acc -> {
					// A POST body also carries kid id and template id; a PUT body sends only the
					// changing fields plus key bundle and notice.
					FormValues checkup_formcontent = null;
					if (method.equals("POST")) {
						checkup_formcontent = FormValuesBuilder.object()
								.put("kid_id", kidId)
								.put("form_template_id", formTemplateId)
								.put("content", formContent)
								.put("sent", sentStatus)
								.put("key_bundle_id", "0")
								.put("completed", completed)
								.put("notice", "prod_android")
								.getJson();
					} else {
						checkup_formcontent = FormValuesBuilder.object()
								.put("content", formContent)
								.put("sent", sentStatus)
								.put("completed", completed)
								.put("key_bundle_id", "0")
									.put("notice", "prod_android")
								.getJson();
					}
					android.util.Log.d(TAG, "request as JSON: " + checkup_formcontent);
					return checkup_formcontent;
				})
				.subscribeOn(Schedulers.io())
				.flatMap(checkup_formcontent -> {
					// These paths live under patient_api/v1 and have no .json suffix, unlike the
					// older form_contents paths above.
					String urlPath = method.equals("POST") ? "patient_api/v1/form_contents" : "patient_api/v1/form_contents" + "/" + this.id;

					android.util.Log.d("Formular upload", "thread here: " + Thread.currentThread());

					Response whoaResponse = new Response("upload_formcontents");
					whoaResponse.set("request", checkup_formcontent);

					// Uses the networking call variant named for 401 handling, passing
					// "new_access_token".
					return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling(method, urlPath, "new_access_token", whoaResponse);
				})
				.map(whoaResponse -> {
					// Result mapping: a successful POST with json yields the server id, or this.id
					// if that id is null; a successful POST without json yields -1; a PUT or a
					// failed call yields this.id. Neither id nor preferences are updated here, so
					// storing a new id is left to the subscriber.
					if (whoaResponse.status == Response.Status.SUCCESS && method.equals("POST")) {
						FormValues res = (FormValues) whoaResponse.find("json");
						if (res != null) {
							Long id = res.getObject("form_content").getObject("id").asLong();
							if (id != null) {
								return id;
							}
						} else {
							return -1L;
						}
					}
					return this.id;
				});
	}

	/**
	 * Sends form-encoded parameters instead of JSON, uses lowercase verbs, and decides POST or PUT
	 * from the current id alone without consulting preferences.
	 */
	public Observable uploadFormContentForm(String formContent, String sentStatus) {
		String formTemplateId = Integer.toString(this.template_id);

		final String method = this.id == -1L ? "post" : "put";

		android.util.Log.d(TAG, "id " + this.id);
		android.util.Log.d(TAG, "method " + method);

		return ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
				.filter(acc -> acc.isReady)
				.take(1)
				.flatMap(acc ->
						ServiceLocator.getInstance().getService(ApiClient.class)
								.observeConnectionState()
								.take(1)
								.map(state -> {
									if (!state.isConnected()) {
										android.util.Log.e(TAG, "no internet, emitting error");
										throw new RuntimeException(Res.getString("error_no_internet_connection"));
									}
									return acc;
								})
				)
				.map(acc -> {
					UserCredentials u = AccountInfo.getInstance().getCredentials();

					RequestParams checkup_formcontent = new RequestParams();
					// Bracketed keys such as form_content[sent] nest the fields under form_content
					// in the form encoding; the credentials go at the top level.
					checkup_formcontent.add("form_content[content]", formContent)
							.add("form_content[sent]", sentStatus)
							.add("patient_id", u.getUserId())
							.add("patient_token", u.getToken())
							.add("form_content[kid_id]", kidId);

					if (method.equals("post")) {
						checkup_formcontent.add("form_content[form_template_id]", formTemplateId)
								.add("form_content[key_bundle_id]", "0")
								.add("form_content[notice]", "test")
								.add("form_content[patient_id]", u.getUserId());
					}
					return checkup_formcontent;
				})
				.subscribeOn(Schedulers.io())
				.flatMap(checkup_formcontent -> {
					String urlPath = method.equals("post") ? "form_contents" + ".json" : "form_contents" + "/" + this.id + ".json";

					android.util.Log.d("Formular upload", "thread here: " + Thread.currentThread());

					return NetworkManager.createRequest()
							.method(method)
							.parameters(checkup_formcontent)
							.praxisUrl(urlPath)
							.performAsObservable()
							.map(response -> {
								android.util.Log.d(TAG, response.toString());
								// Any status above 200, including 201, is turned into an error
								// carrying the response message.
								if (response.code() > 200) {
									throw new RuntimeException(response.message());
								}
								ResponseBody body = response.body();
								if (body == null) {
									throw new RuntimeException("empty server response");
								}
								// Reads the whole body as a string; it can be consumed only once.
								String resString = body.string();
								if (method.equals("post")) {
									try {
										JSONObject resData = new JSONObject(resString).getJSONObject("form_content");
										android.util.Log.d("formularId resData", resData.toString());
										// Stores the new id in the field so later calls from this
										// instance use PUT; it is not cached in preferences.
										id = resData.getLong("id");
										return resData.getLong("id");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								return id;
							});

				});
	}

	/**
	 * Builds the same POST or PUT body as uploadFormContent but right away, with no wait for a
	 * ready account and no connection check, and the body carries no completed field. It returns
	 * the networking Observable as is, so reading a new id from the Response is up to the caller.
	 */
	public Observable<Response> uploadFormInMainFormActivity(FormValues formContent, String sentStatus) {
		String formTemplateId = Integer.toString(this.template_id);

		if (this.id == -1L) {
			SharedPreferences prefs = PreferenceStore.getDefaultPreferences();
			Long formId = prefs.getLong("corona_baby_form_id" + formTemplateId + kidId, -1L);
			this.id = formId;
		}

		final String method = this.id == -1L ? "POST" : "PUT";


		FormValues checkup_formcontent = null;
		if (method.equals("POST")) {
			checkup_formcontent = FormValuesBuilder.object()
					.put("kid_id", kidId)
					.put("form_template_id", formTemplateId)
					.put("content", formContent)
					.put("sent", sentStatus)
					.put("key_bundle_id", "0")
					.put("notice", "prod_android")
					.getJson();
		} else {
			checkup_formcontent = FormValuesBuilder.object()
					.put("content", formContent)
					.put("sent", sentStatus)
					.put("key_bundle_id", "0")
						.put("notice", "prod_android")
					.getJson();
		}

		String urlPath = method.equals("POST") ? "patient_api/v1/form_contents" : "patient_api/v1/form_contents" + "/" + this.id;

		Response whoaResponse = new Response("upload_formcontents");
		whoaResponse.set("request", checkup_formcontent);

		Observable makeCall = ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling(method, urlPath, "new_access_token", whoaResponse);
		return makeCall;
	}
	
}
