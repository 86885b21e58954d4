/*
 * Shows a PDF for the contract whose id arrives in the intent, or for a plain URL extra when no id
 * is given. It also shows a Snackbar with signing details and a back action. onCreate resolves the
 * URL from the last known account, then downloads on a single background thread and hands the
 * stream to the PDFView through a main-looper Handler. isApiUrl decides whether the request
 * carries the bearer token. The progress spinner stays visible until that handoff runs.
 */
package com.elbetec.praxis_app.core.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.Res;
import app.core.ServiceLocator;
import com.elbetec.praxis_app.utils.DateHelper;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.snackbar.Snackbar;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.DocumentLink;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ViewPdfActivity extends ToolbarActivity{

    /**
     * Intent extra key read when no contract id is supplied; callers must put the PDF URL under
     * this key.
     */
    public static String PDF_URL_INTENT = "pa_pdf_url_intent_tag";
    private PDFView pdf;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("app_name"));

        setContentView(R.layout.pdf_viewer);
        pdf = findViewById(R.id.pdf_view);

        RelativeLayout layout = findViewById(R.id.pdf_viewer_layout);
        // The spinner is built in code and centred in the layout at 100 by 100 pixels; it is
        // hidden only by the main-thread callback after the download attempt.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params);
        progressBar.setVisibility(View.VISIBLE);


        String contractId = getIntent().getStringExtra("praxis_app_contract_id_extra");
        Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
        // With an account that is not ready the method stops here, so nothing is downloaded and
        // the spinner keeps spinning.
        if (!account.isReady) return;

        String pdfUrl; // this is the url that shows up first
        String text = Res.getString("pls_read_contract_short");
        ArrayList<String> docTitles = new ArrayList<>();
        ArrayList<String> docUrls = new ArrayList<>();
        // A null or empty contract id selects the external-URL path; the URL extra itself is used
        // as given, without the API base prefix.
        if (contractId == null || contractId.isEmpty()) { // then pdf-url was intended
            pdfUrl = getIntent().getStringExtra(PDF_URL_INTENT); // this is the first url
            String title = "Diese extern \u00f6ffnen";
            docTitles.add(title);
            docUrls.add(pdfUrl);
        } else {
            // The lookup result is a pair, and its second element holds the contract.
            ContractStatement contract = account.findPatientContractById(contractId).second;
            String contractUrl;
            // A non-empty signed contract URL wins; otherwise the template URL is used, and if
            // that is also empty the activity shows a toast and closes.
            if (contract.signedContractUrl != null && !contract.signedContractUrl.isEmpty())
                contractUrl = contract.signedContractUrl; // this url is shown first
            else
                contractUrl = contract.templateUrl; // if no signed version exists
            if (contractUrl == null || contractUrl.isEmpty()) {
                Toast.makeText(this, Res.getString("contract_load_failed"), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Contract URLs are relative paths, so they are appended to the API base URL without
            // its trailing slash; the result is therefore recognised by isApiUrl and gets the
            // token.
            pdfUrl = ServiceLocator.getInstance().getService(NetworkingService.class).getApiBaseUrlWoSlash() + contractUrl;
            // Reformats the API date into dd.MM.yyyy in the device time zone; a null result keeps
            // the default text.
            String signedDate = DateHelper.formatDate(contract.signedDate, "dd.MM.yyyy", DateHelper.API_DATE_FORMAT, TimeZone.getDefault());
            // Contracts that needed a signature say signed, others say agreed, for example
            // "Unterschrieben am 03.04.2023".
            String signedPrefix = contract.needsSignature ? "Unterschrieben am "  : "Zugestimmt am ";
            if (signedDate != null)
                text = signedPrefix + signedDate;
            if (contract.docName != null && !contract.docName.isEmpty())
                text += "\nmit/bei " + contract.docName;
            String title = "Dieses Dokument";
            docTitles.add(title);
            docUrls.add(pdfUrl);
            // The main document comes first, followed by each extra document's name and URL in
            // list order.
            for (DocumentLink doc : contract.extraDocs) {
                String docTitle = doc.name;
                docTitles.add(docTitle);
                docUrls.add(doc.url);
            }
        }

        // The indefinite Snackbar stays until dismissed, and its action closes the activity.
        Snackbar.make(pdf, text, Snackbar.LENGTH_INDEFINITE)
                .setAction("ZUR\u00dcCK", view -> finish())
                .setActionTextColor(ContextCompat.getColor(this, R.color.greenPraxisApp))
                .setTextColor(ContextCompat.getColor(this, R.color.white))
                .show();

        // load the document in the background and show it on the main thread
        Executor retrieve = Executors.newSingleThreadExecutor();
        // PDFView and the spinner are views, so the result must be applied on the main thread
        // through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        // Holds the chosen URL in a final local for the background lambda.
        final String showPdfUrl = pdfUrl;
        retrieve.execute(() -> {
            InputStream in = null;
            try {
                URL url = new URL(showPdfUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The bearer token is added only when the target matches the API base, so external
                // document hosts do not receive it.
                if (isApiUrl(url)) {
                    AuthTokenService authTokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
                    urlConnection.setRequestProperty("Authorization", "Bearer " + authTokenService.getAuthToken().accessToken);
                }
                // Any status other than 200 leaves the stream null, which the main-thread callback
                // treats as a failure.
                if (urlConnection.getResponseCode() == 200) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                Log.e("ToolbarActivity", "Invalid URL: " + showPdfUrl, e);
            } catch (IOException e) {
                // A missing message is logged as "null", so the task still reaches the post below.
                Log.e("ToolbarActivity", String.valueOf(e.getMessage()), e);
            }
            final InputStream pdfStream = in;
            // Both the success and failure branches end by hiding the spinner.
            handler.post(() -> {
                if (pdfStream != null) {
                    pdf.fromStream(pdfStream).load();
                } else {
                    Toast.makeText(this, Res.getString("contract_load_failed") + ": Kein Internet oder falsche Dokument-URL", Toast.LENGTH_SHORT).show();
                }
                progressBar.setVisibility(View.GONE);
            });
        });
    }

    private static boolean isApiUrl(URL url) {
        try {
            URL base = new URL(ServiceLocator.getInstance().getService(NetworkingService.class).getApiBaseUrlWoSlash());
            int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
            int urlPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            return base.getProtocol().equalsIgnoreCase(url.getProtocol())
                    && base.getHost().equalsIgnoreCase(url.getHost())
                    && basePort == urlPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Alternative loader that fetches the first URL argument without an auth header and passes the
     * stream to the activity. The activity is held only weakly.
     */
    private static class RetrievePdfStream extends AsyncTask<String, Void, InputStream> {
        private final WeakReference<ViewPdfActivity> activityReference;

        RetrievePdfStream(ViewPdfActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == 200) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                }
            } catch (IOException e) {
                // on failure no stream is returned
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            ViewPdfActivity activity = activityReference.get();
            // Skips the UI update when the activity has been collected or is finishing.
            if (activity == null || activity.isFinishing()) return;
            activity.pdf.fromStream(inputStream).load();
            activity.progressBar.setVisibility(View.GONE);
        }
    }
}
