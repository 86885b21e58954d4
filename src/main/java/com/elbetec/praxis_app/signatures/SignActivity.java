/*
 * Lets the user draw a signature, saves it as a PNG in the app cache and uploads it for a
 * contract, and also for a second contract when one is given. onCreate places a SignatureDrawView
 * in the signCanvas layout and wires three buttons: cancel ends with result 321, clear resets the
 * draw view, and confirm captures the layout, rejects a blank capture, writes the file and starts
 * the upload. Uploads run on the io scheduler, and the final response is handled on the main
 * thread, where success marks the contract signed, requests an account reload and ends with result
 * 123.
 */
package com.elbetec.praxis_app.signatures;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;

import com.elbetec.praxis_app.utils.DateHelper;
import json.FormValues;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SignActivity extends ToolbarActivity {

    /**
     * Always the same cache file, so each confirmed signature overwrites the one before.
     */
    private File getFileName()
    {
        File directory = this.getCacheDir();
        return new File(directory.getAbsolutePath() +  "/signature.png");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // The whole signCanvas layout, not only the draw view, is what confirm later captures as
        // the image.
        final LinearLayout mContent = (LinearLayout)findViewById(R.id.signCanvas);

        final SignatureDrawView drawView = new SignatureDrawView(this);
        mContent.addView(drawView);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {
            // Disabling the drawing cache discards the cached bitmap, so a later capture reflects
            // the current strokes.
            mContent.setDrawingCacheEnabled(false);
            drawView.clear();

            Intent intent = new Intent();
            setResult(321, intent);
            finish();

        });

        Button clear = (Button) findViewById(R.id.clear);
        // Read once, it feeds the date label here and is sent with every upload, and it may be
        // null.
        String signingPlace = getIntent().getStringExtra("praxis_app_contract_place_extra");
        clear.setOnClickListener(v -> {
            mContent.setDrawingCacheEnabled(false);
            drawView.clear();
        });

        // With a place X the label reads X, den followed by today as dd.MM.yyyy in the default
        // locale and zone, and without one the label keeps what the layout defines.
        if(signingPlace != null && !signingPlace.isEmpty()){
            String placeDate = signingPlace + ", den " + DateHelper.format(new Date(),
                    "dd.MM.yyyy",
                    Locale.getDefault(),
                    TimeZone.getDefault());
            TextView dateLbl = (TextView)findViewById(R.id.signDate);
            dateLbl.setText(placeDate);
        }

        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(v -> {

            // The wait toast is cancelled on each outcome handled below before another message
            // appears or the screen finishes.
            Toast toast = Toast.makeText(SignActivity.this, Res.getString("wait_message"), Toast.LENGTH_LONG);
            toast.show();

            mContent.setDrawingCacheEnabled(true);
            Bitmap bitmap = mContent.getDrawingCache();
            // A freshly created ARGB_8888 bitmap is fully transparent, so a capture equal to it
            // counts as unsigned and the user stays on the screen.
            Bitmap empty = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);

            if (bitmap.sameAs(empty)) {
                toast.cancel();
                Toast.makeText(SignActivity.this, Res.getString("contract_not_yet_signed"),
                        Toast.LENGTH_LONG).show();

                mContent.setDrawingCacheEnabled(false);
                drawView.clear();

                return;
            }

            File file = getFileName();
            FileOutputStream ostream = null;

            try {
                ostream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // PNG is lossless, so the quality value 95 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, ostream);

            mContent.setDrawingCacheEnabled(false);
            drawView.clear();

            String contractID = getIntent().getStringExtra("praxis_app_contract_id_extra");
            String contractUEID = getIntent().getStringExtra("ue_kid_contract_id_extra");

            // Without the primary id nothing is uploaded and the screen stays open.
            if(contractID != null && !contractID.isEmpty()){

                AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);

                Disposable d = accountSource.uploadContractSignature(contractID, file, signingPlace)
                        .subscribeOn(Schedulers.io())
                        .flatMap(response__ -> {
                            Response response = (Response) response__;
                            int code = (int) response.find("code");
                            if(code == 200){
                                // upload the signature for the second contract id as well, if one was given
                                if(contractUEID != null && !contractUEID.isEmpty()){
                                    AccountSource ueAccountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                                    return ueAccountSource.uploadContractSignature(contractUEID, file, signingPlace);
                                }else{
                                    return Observable.just(response);
                                }
                            }

                            return Observable.just(response);
                        }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response__ -> {
                            Response response = (Response) response__;

                            int code = (int) response.find("code");
                            if(code == 200){
                                Account a = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
                                ContractStatement contract = null;
                                // The contract is looked up by the primary id only, and only in a
                                // ready account, and a miss shows contract_load_failed and keeps
                                // the screen open.
                                if(a.isReady) {
                                    contract = (ContractStatement) a.findPatientContractById(contractID).second;
                                }

                                if(contract == null) {
                                    toast.cancel();
                                    Toast.makeText(SignActivity.this, Res.getString("contract_load_failed"), Toast.LENGTH_SHORT).show();
                                }else {

                                    // When a second upload ran, this URL comes from its response,
                                    // since that is the one that reached this handler.
                                    String signedDocumentUrl = FormValues.parse((String) response.find("response_raw_data"))
                                            .getObject("signed-document-url").optString("");

                                    // Updates the account's in-memory contract at once, before the
                                    // reload is requested from the account source.
                                    contract.signed = true;
                                    contract.signedPlace = signingPlace;
                                    contract.signedDate = new Date();
                                    contract.signedContractUrl = signedDocumentUrl;


                                    Intent intent = new Intent();
                                    setResult(123, intent);

                                    AccountSource accountService = ServiceLocator.getInstance().getService(AccountSource.class);
                                    accountService.reload();

                                    toast.cancel();
                                    finish();
                                }
                            }else{
                                // Any non-200 code, from either upload, shows the response key as
                                // the message.
                                Log.d("ToolbarActivity", "Upload Signature failed: " + response.key);
                                toast.cancel();
                                Toast.makeText(SignActivity.this, response.key, Toast.LENGTH_SHORT).show();
                            }
                        });
                disposables.add(d);
            }else{
                toast.cancel();
                Toast.makeText(SignActivity.this, Res.getString("contractId_not_found"), Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * Draws v into a new bitmap sized by its layout params, which must be positive pixel values,
     * because MATCH_PARENT and WRAP_CONTENT are negative and make createBitmap throw.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

}
