/*
 * A chat attachment row that shows an icon, a file name and a spinner, and opens the attachment on
 * tap, downloading it first when no local copy is found. A tap checks the name's extension against
 * the allowed list and asks for confirmation. It then looks for a cached file under two candidate
 * paths and hands a hit to shareFile. Otherwise an Rx chain on the io scheduler completes the URL,
 * downloads with progress, decrypts and type-checks when keyBundleId is set, copies the result
 * into external files and Downloads, and opens it through shareUri on the main thread. Call
 * setAttachmentName before setAttachmentUrl or a tap, because both cache lookups build their
 * second path from the label text.
 */
package com.elbetec.praxis_app.chat.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.ChatVoiceActivity;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.storage.PreferenceStore;

public class AttachmentButton extends LayoutNode {
    /**
     * When keyBundleId is non-null the downloaded file is decrypted and type-checked; when it is
     * null the file is copied as is. cnUid picks the cache directory through ChatService.buildDir
     * and is also passed to the download call as a string.
     */
    public Long keyBundleId, cnUid;
    /**
     * May be absolute (http or https) or relative to the API base URL; the download chain turns a
     * relative value into an absolute one.
     */
    public String attachmentUrl;

    /**
     * Collects each download subscription started from the confirmation dialog.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private final LayoutNode progress;
    private LayoutTextLabel fileIcon;
    private LayoutTextLabel progressPercentage;
    private final LayoutTextLabel fileName;


    /**
     * Read and written only on the main thread: set in the dialog callback and cleared in the
     * subscriber's error or completion callback, which run after observeOn(mainThread).
     */
    private boolean downloadActive = false;
    private static final String TAG = "chat: att:";

    public AttachmentButton(Context context) {
        super(new ThemedTouchView(context));

        // Defaults to 0 so that the "" + cnUid string and the buildDir lookup never see null
        // before a real id is assigned.
        cnUid = 0L;

        // Translucent grey background with 5dp rounded corners behind the whole row.
        ShadowImage st = new ShadowImage();
        st.backgroundColor = Color.argb(100,128,128,128);
        st.borderRadius = DensityUtils.dpToPxInt(5);
        view.setBackground(st);

        setMinHeight(DensityUtils.dpToPxInt(30));

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.FLEX_START);

        setPositionType(YogaPositionType.RELATIVE);
        setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(5));

        // Fixed 30x30dp glyph label on the left; setAttachmentUrl and a cache hit set it back to
        // FLEX display.
        fileIcon = new LayoutTextLabel(context);
        appendChild(fileIcon);
        fileIcon.applyStyles("label.icon.bigIcon.iconCamera.almostBlack");
        fileIcon.setText("\uE830");
        fileIcon.setWidth(DensityUtils.dpToPxInt(30));
        fileIcon.setHeight(DensityUtils.dpToPxInt(30));
        fileIcon.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        fileName = new LayoutTextLabel(context);
        fileName.applyStyles("label.almostBlack");
        // Flex 1 lets the name take all row width left after the icon and its 10dp margin.
        fileName.setFlex(1);
        fileName.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(6));
        fileName.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        appendChild(fileName);


        // The whole row acts as the button, because the root view is the ThemedTouchView passed to
        // super.
        getButton().setOnClickListener(v -> {
            Log.d(TAG, "got attachment url: " + this.attachmentUrl + " key bundle id: " + this.keyBundleId);

            // The flag blocks a second download while one runs. It is set just before subscribing
            // and cleared in the completion or error callback.
            if (downloadActive) {
                Log.d(TAG, "download is active, cancelling");
                return;
            }

            CheckFileTypeService checkFileTypeService = ServiceLocator.getInstance().getService(CheckFileTypeService.class);
            String extension = Utils.getFileExtension(getAttachmentName());

            Log.d(TAG, "attachment extension: " + extension);

            // A null or empty extension, or one missing from the service's allowed list, goes to
            // the "not allowed" dialog instead, so nothing is looked up or downloaded for it.
            if (extension != null && !extension.isEmpty() && checkFileTypeService.getAllowedExtensions().contains(extension)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage(Res.getString("attachment_download_confirmation"));
                builder.setTitle(Res.getString("attachment_download_confirmation_title"));

                builder.setNegativeButton(R.string.dialog_no, null);
                // Runs only after the user confirms. It first tries a local copy and falls through
                // to a network download if none is found.
                builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    String localUri;
                    // With a null URL the local lookup is skipped and the download chain starts at
                    // once.
                    if (this.attachmentUrl != null) {
                        // Shows the spinner during the lookup; a hit clears it below, while a miss
                        // leaves it shown until the download reports progress or ends.
                        setBusy(true);
                        localUri = PreferenceStore.resolveCacheFilePath(this.attachmentUrl, getContext());
                        File file = new File(localUri);
                        boolean fileFound = file.exists();
                        // Second candidate is the per-conversation path: buildDir(cnUid) followed
                        // by the file name, resolved through the same cache path mapping.
                        if (!fileFound) {
                            String filename = getAttachmentName();
                            localUri = ChatService.buildDir(cnUid) + filename;
                            localUri = PreferenceStore.resolveCacheFilePath(localUri, getContext());
                            file = new File(localUri);
                            fileFound = file.exists();
                        }

                        if (fileFound) {
                            Log.d(TAG, "using local");
                            setBusy(false);
                            fileIcon.setDisplay(YogaDisplay.FLEX);
                            fileName.setDisplay(YogaDisplay.FLEX);
                            shareFile(file, getContext(), checkFileTypeService);
                            return;
                        }
                    }
                    // Set before subscribing so a tap during the download returns early at the top
                    // of the handler.
                    downloadActive = true;
                    Disposable d = null;
                    // Seed response with status WAIT that carries the URL, the name and cnUid as a
                    // string through the chain, so later steps read them from the response rather
                    // than from the fields.
                    d = Observable.just(new Response("go", Response.Status.WAIT).set("url", this.attachmentUrl).set("name", getAttachmentName()).set("cnuid", "" + this.cnUid))
                            .subscribeOn(Schedulers.io())
                            .map(r -> {
                                String url = (String) r.lookup("url");
                                // Relative URLs get the API base prefixed after one leading slash
                                // is dropped. For example "/files/a1" becomes getApiBaseUrl() +
                                // "files/a1", and "files/a1" becomes the same.
                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                    if (url.startsWith("/")) url = url.substring(1);
                                    NetworkingService ns = ServiceLocator.getInstance().getService(NetworkingService.class);
                                    r.set("url", ns.getApiBaseUrl() + url);
                                }
                                return r;
                            })
                            .flatMap(r -> {
                                String url = (String) r.lookup("url");
                                String cnuid = (String) r.lookup("cnuid");
                                String name = (String) r.lookup("name");
                                Log.d(TAG, "got url: " + url);
                                // The download emits several responses (WAIT with progress, then
                                // SUCCESS or ERROR); doOnNext puts the attachment name back on
                                // each one, since it is not part of what the download returns.
                                return NetworkManager.downloadFileRxWiHeadersWith401ErrorHandling(url, cnuid)
                                        .doOnNext(r2 -> r2.set("name", name));
                            })
                            .flatMap(r -> {
                                // Encrypted branch: only a successful download with a key bundle
                                // id is decrypted. The ciphertext is read from the cache directory
                                // under the name given by the response's "hash" entry.
                                if (r.status == Response.Status.SUCCESS && keyBundleId != null) {
                                    Log.d(TAG, "download completed, need to decrypt");
                                    String hash = (String) r.lookup("hash");
                                    File sourceFile = new File(getContext().getCacheDir().getAbsoluteFile() + "/" + hash);
                                    // fileInside throws if the attachment name would resolve
                                    // outside the external files directory; the throw ends the
                                    // stream in the error callback.
                                    File targetFile = fileInside(getContext().getExternalFilesDir(null), getAttachmentName());
                                    if (sourceFile.exists()) {
                                        // Fetches the key bundle for keyBundleId. A non-success
                                        // response from that lookup passes through unchanged to
                                        // the subscriber.
                                        return ((Observable<Response>) ServiceLocator.getInstance().getService(CryptoService.class).getKeyBundle(keyBundleId, r))
                                                .flatMap(r2 -> {
                                                    if (r2.status == Response.Status.SUCCESS) {
                                                        byte[] key = ((CryptoKeyBundle) r2.find("key_bundle")).getKey();
                                                        // Streams the cache file through AES decryption into
                                                        // targetFile using an 8192-byte buffer; false means
                                                        // the decryption did not finish.
                                                        boolean success = AesCrypto.decryptFile(sourceFile, targetFile, key, 8192);
                                                        if (success) {
                                                            // the decrypted content must match the mime type expected for the extension
                                                            final String presumedMime = checkFileTypeService.getExtensionMimeMap().get(extension);
                                                            boolean magicBytesMatch = false;
                                                            if (presumedMime != null && !presumedMime.isEmpty()) {
                                                                // A missing or empty mime entry for the extension
                                                                // leaves magicBytesMatch false, so such files are
                                                                // reported as suspicious as well.
                                                                magicBytesMatch = checkFileTypeService.matchTypeWithMagicBytes(presumedMime, new FileInputStream(targetFile), true);
                                                            }

                                                            if (magicBytesMatch) {
                                                                Utils.saveToDownloadsWithMediaStore(targetFile, getContext().getContentResolver(), Utils.getMimeType(getAttachmentName()));
                                                                // Swaps the "hash" entry from a file name to a
                                                                // content Uri from the app's FileProvider. The
                                                                // SUCCESS branch of the subscriber casts this entry
                                                                // to Uri.
                                                                r2.set("hash", FileProvider.getUriForFile(getContext(), "com.elbetec.praxis_app.kin.fileprovider", targetFile));
                                                            } else {
                                                                r2.status = Response.Status.ERROR;
                                                                r2.key = "suspicious_file";
                                                            }
                                                            // The cached ciphertext is deleted after a
                                                            // successful decryption whether or not the type
                                                            // check passed; on a failed decryption it stays in
                                                            // the cache.
                                                            sourceFile.delete();
                                                        } else {
                                                            r2.status = Response.Status.ERROR;
                                                            r2.key = "cannot_decrypt_file";
                                                        }
                                                    }
                                                    return Observable.just(r2);
                                                });
                                    }
                                } else if (r.status == Response.Status.SUCCESS) {
                                    // Unencrypted branch: the cached download is copied byte for
                                    // byte into external files, then published to Downloads and
                                    // exposed as a content Uri, as in the decrypt path.
                                    String hash = (String) r.lookup("hash");
                                    File sourceFile = new File(getContext().getCacheDir().getAbsoluteFile() + "/" + hash);
                                    if (sourceFile.exists()) {
                                        File targetFile = fileInside(getContext().getExternalFilesDir(null), getAttachmentName());

                                        // copy it
                                        FileInputStream fileInputStream = new FileInputStream(sourceFile);
                                        FileOutputStream fileOutputStream = new FileOutputStream(targetFile);

                                        final int bufferSize = 8192;
                                        byte[] buffer = new byte[bufferSize];
                                        int size;
                                        // Copies in 8192-byte chunks until read returns -1 at end
                                        // of file.
                                        while ((size = fileInputStream.read(buffer)) > 0) {
                                            fileOutputStream.write(buffer, 0, size);
                                        }

                                        Utils.saveToDownloadsWithMediaStore(targetFile, getContext().getContentResolver(), Utils.getMimeType(getAttachmentName()));
                                        r.set("hash", FileProvider.getUriForFile(getContext(), "com.elbetec.praxis_app.kin.fileprovider", targetFile));
                                        sourceFile.delete();
                                    }
                                }
                                // WAIT progress updates, errors, and successes whose cache file is
                                // missing all pass through here unchanged.
                                return Observable.just(r);
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(r -> {
                                // Progress updates: a missing or non-Integer "progress" entry
                                // shows as "0 %", an Integer 42 shows as "42 %".
                                if (r.status == Response.Status.WAIT) {
                                    int progress = 0;
                                    Object o = r.lookup("progress");
                                    if (o instanceof Integer) {
                                        progress = (Integer) o;
                                    }
                                    setBusy(true);
                                    progressPercentage.setText(progress + " %");
                                } else if (r.status == Response.Status.SUCCESS) {
                                    setBusy(false);
                                    progressPercentage.setText("");

                                    Log.d(TAG, "download completed, share it!");
                                    try {
                                        // shareUri picks an intent by the Uri's mime type; any
                                        // exception it throws is shown in a dialog instead of
                                        // ending the stream.
                                        shareUri((Uri) r.find("hash"), getContext(), checkFileTypeService);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception while trying to write file for sharing: " + e.getMessage());
                                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();;
                                        alertDialog.setTitle("Error");
                                        alertDialog.setMessage(e.getMessage());
                                        alertDialog.show();
                                    }
                                } else if (r.status == Response.Status.ERROR) {
                                    setBusy(false);
                                    progressPercentage.setText("");
                                    // ERROR responses, from the download, the key lookup or the
                                    // decrypt and type checks, land here. They do not clear
                                    // downloadActive; only the error and completion callbacks do.
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                                    alertDialog.setTitle("Error");

                                    // A missing "code" becomes 0. For key "suspicious_file" the
                                    // dialog shows the localized text, then a support reference
                                    // "suspicious_file_0".
                                    Integer code = (Integer) r.find("code");
                                    if (code == null) {
                                        code = 0;
                                    }

                                    alertDialog.setMessage(
                                            Res.getString(r.key) + "\n\n" +
                                            "Für Support-Anfrage: "+ r.key +"_"+code
                                    );
                                    alertDialog.show();
                                }
                            }, e -> {
                                // A thrown exception, such as from fileInside, the file streams or
                                // a failed cast, ends the stream here. This clears the flag so a
                                // new tap can retry.
                                downloadActive = false;
                                setBusy(false);
                                Log.e(TAG, "got error " + e.getMessage());
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                                alertDialog.setTitle("Error");
                                alertDialog.setMessage(Res.getString("attachment_download_error") +
                                        "\n\n" +
                                        "Für Support-Anfrage: "+ e.getMessage()
                                );
                                alertDialog.show();
                            }, () -> {
                                // Normal end of the stream: after SUCCESS or ERROR the flag is
                                // cleared and further taps start a new download.
                                downloadActive = false;
                                Log.d(TAG, "download finished");
                            });
                    // Kept in the composite so the subscription is owned by this view.
                    disposable.add(d);
                });
                builder.show();
            } else {
                // Shown for extensions that fail the allowed-list check, with only an OK button.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(Res.getString("not_allowed_extension"));
                builder.setNegativeButton(R.string.dialog_ok, null);
                builder.show();
            }
        });

        // Small indeterminate spinner tinted grey; its drawable is mutated first so the color
        // filter does not affect other spinners that share the drawable.
        ProgressBar pp = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        pp.setIndeterminate(true);
        Drawable drawable = pp.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        pp.setProgressDrawable(drawable);
        progress = new LayoutNode(pp);
        appendChild(progress);

        progress.setPositionType(YogaPositionType.ABSOLUTE);
        progress.setWidth(DensityUtils.dpToPxInt(25));
        progress.setHeight(DensityUtils.dpToPxInt(25));
        // Left at 50% with a -15dp margin roughly centers the 25dp spinner horizontally; the 8dp
        // top margin places it over the name row.
        progress.setPositionPercent(YogaEdge.LEFT, 50);
        progress.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-15));
        progress.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
        // Hidden until setBusy(true); setBusy only toggles this node and the name's alpha.
        progress.hide();


        // Percentage text pinned 2dp from the bottom and 5dp from the right edge, filled only by
        // WAIT progress responses and cleared on success or error.
        progressPercentage = new LayoutTextLabel(context);
        progressPercentage.applyStyles("label.small.almostBlack.alignRight");
        progressPercentage.setPositionType(YogaPositionType.ABSOLUTE);
        progressPercentage.setHeight(DensityUtils.dpToPxInt(15));
        progressPercentage.setWidth(DensityUtils.dpToPxInt(50));
        progressPercentage.setPosition(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(2));
        progressPercentage.setPosition(YogaEdge.RIGHT, DensityUtils.dpToPxInt(5));
        appendChild(progressPercentage);
    }

    /**
     * Safe cast because the constructor always passes a ThemedTouchView to super.
     */
    private ThemedTouchView getButton() {
        return (ThemedTouchView) view;
    }

    /**
     * Resolves name under base and rejects names whose canonical path leaves base. With base "ext"
     * and name "../x.pdf", the canonical path is not under "ext/" and an IOException is thrown.
     */
    private static File fileInside(File base, String name) throws IOException {
        File file = new File(base, name);
        // A null base, as getExternalFilesDir can return, skips the check; File(null, name) then
        // behaves like File(name).
        if (base != null) {
            // The trailing separator keeps a sibling such as "ext2/x" from passing as inside
            // "ext".
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("invalid attachment name: " + name);
            }
        }
        return file;
    }

    /**
     * Opens a local cache file: PDF and spreadsheet types are viewed, images are viewed, MP3 audio
     * goes to the in-app voice player, and any other type is opened only if the service lists it
     * among allowed doctor mime types.
     */
    private void shareFile(File file, Context context, CheckFileTypeService checkFileTypeService) {
        Uri contentUri = FileProvider.getUriForFile(context, "com.elbetec.praxis_app.kin.fileprovider", file);
        Intent shareIntent = new Intent();

        // The mime type comes from the content Uri, so it depends on how NetworkManager maps that
        // Uri, not on the extension checked earlier.
        String mimeType = NetworkManager.getMimeType(contentUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType(mimeType);

        Log.d(TAG,"sharing mime type: " + mimeType);
        boolean validMime = false;
        // PDF and spreadsheet files are opened in a viewer
        if (mimeType.equals("application/pdf") || mimeType.contains("comma-separated-values") || mimeType.contains("csv") || mimeType.contains("vnd.ms-excel")) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            validMime = true;
            // fall back to sending when no viewer is available
            if (context.getPackageManager().queryIntentActivities(shareIntent, 0).isEmpty()) {
                shareIntent.setAction(Intent.ACTION_SEND);
            } else {
                Log.d(TAG, "there is a reader");
                shareIntent.setData(contentUri);
            }
        } else if (mimeType.contains("image/")) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setData(contentUri);
            validMime = true;
        } else if (mimeType.equals("audio/mpeg")) {
            // MP3 files open in ChatVoiceActivity with the raw file path. This returns before the
            // chooser, so no URI read permission is granted.
            String uriString = file.getPath();
            Intent in = new Intent(context, ChatVoiceActivity.class);
            in.putExtra("voice_file_uri", uriString);
            context.startActivity(in);
            return;
        } else {
            // Types outside the cases above are opened only if they appear in the service's
            // allowed doctor mime types; anything else ends in the toast.
            validMime = checkFileTypeService.allowedDoctorMimeTypes().contains(mimeType);
        }

        if (validMime) {
            // Lets the chosen app read the FileProvider Uri, which the app would otherwise be
            // denied.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, file.getName()));
        } else {
            Toast.makeText(context, Res.getString("not_allowed_extension"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same selection as shareFile, for the content Uri produced by the download chain. The
     * differences are that MP3 audio is sent through ACTION_SEND instead of the voice player, and
     * the chooser title is the Uri's last path segment.
     */
    private void shareUri(Uri fileUri, Context context, CheckFileTypeService checkFileTypeService) {
        Intent shareIntent = new Intent();

        String mimeType = NetworkManager.getMimeType(fileUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(mimeType);

        Log.d(TAG,"sharing mime type: " + mimeType);
        boolean validMime = false;
        // PDF and spreadsheet files are opened in a viewer
        if (mimeType.equals("application/pdf") || mimeType.contains("comma-separated-values") || mimeType.contains("csv") || mimeType.contains("vnd.ms-excel")) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            validMime = true;
            // fall back to sending when no viewer is available
            if (context.getPackageManager().queryIntentActivities(shareIntent, 0).isEmpty()) {
                shareIntent.setAction(Intent.ACTION_SEND);
            } else {
                Log.d(TAG, "there is pdf reader");
                shareIntent.setData(fileUri);
            }
        } else if (mimeType.contains("image/")) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setData(fileUri);
            validMime = true;
        } else if (mimeType.equals("audio/mpeg")) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/mpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            validMime = true;
        } else {
            validMime = checkFileTypeService.allowedDoctorMimeTypes().contains(mimeType);
        }

        if (validMime) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, fileUri.getLastPathSegment()));
        } else {
            Toast.makeText(context, Res.getString("not_allowed_extension"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the name back from the label, so it is empty until setAttachmentName has run; both
     * cache lookups and the download target depend on it.
     */
    public String getAttachmentName() {
        TextView text = fileName.getTextView();
        return text.getText().toString();
    }

    public void setAttachmentName(String s) {
        fileName.setText(s);
        // Marks the label dirty so the layout is measured again for the new text length.
        fileName.dirty();
    }

    /**
     * Only checks for a local copy under the same two candidate paths as the tap handler and, if
     * one exists, restores the idle look. It leaves the attachmentUrl field unchanged and returns
     * silently when neither file exists.
     */
    public void setAttachmentUrl(String url) {
        String localUri = PreferenceStore.resolveCacheFilePath(url, getContext());
        File file = new File(localUri);

        Log.d(TAG, "got local #1 " + localUri);

        if (!file.exists()) {
            final String filename = getAttachmentName();
            localUri = ChatService.buildDir(cnUid) + filename;
            localUri = PreferenceStore.resolveCacheFilePath(localUri, getContext());
            Log.d(TAG, "got local #2 " + localUri);

            file = new File(localUri);
            if (!file.exists()) {
                return;
            }
        }

        Log.d(TAG, "using local");
        setBusy(false);
        // Resets the 5dp padding and makes the icon and name visible again, the same state the tap
        // handler sets on a cache hit.
        setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(5));
        fileIcon.setDisplay(YogaDisplay.FLEX);
        fileName.setDisplay(YogaDisplay.FLEX);
    }

    /**
     * Busy state shows the spinner and makes the name transparent; alpha keeps the label's space,
     * so the row does not change size.
     */
    public void setBusy(boolean b) {
        if (b) {
            progress.show();
            fileName.view.setAlpha(0f);
        } else {
            progress.hide();
            fileName.view.setAlpha(1f);
        }
    }

    /* Returns a locally stored "mp3" file for this attachment, if there is one.
    *
    * */
    private File localVoiceFile(Context context) {
        Log.d(TAG, "attachmentUrl" + this.attachmentUrl);
        // Same two candidates as the tap handler, but a file counts only if it exists and its path
        // ends in ".mp3". A null resolved path skips both checks.
        String localUri = PreferenceStore.resolveCacheFilePath(this.attachmentUrl, context);
        if (localUri != null) {
            File file = new File(localUri);
            Log.d(TAG, "got local #1 " + localUri);
            if (file.exists() && localUri.endsWith(".mp3")) {
                return file;
            }
            final String filename = getAttachmentName();
            localUri = ChatService.buildDir(cnUid) + filename;
            localUri = PreferenceStore.resolveCacheFilePath(localUri, context);
            file = new File(localUri);
            Log.d(TAG, "got local #2 " + localUri);
            if (file.exists() && localUri.endsWith(".mp3")) {
                return file;
            }
        }
        return null;
    }

    /**
     * Same two-candidate lookup as localVoiceFile without the ".mp3" suffix rule; it returns true
     * as soon as either path exists.
     */
    private boolean localVoiceFileExists() {
        String localUri = PreferenceStore.resolveCacheFilePath(this.attachmentUrl, getContext());
        if (localUri != null) {
            File file = new File(localUri);
            Log.d(TAG, "got local #1 " + localUri);
            if (file.exists()) {
                return true;
            }
            final String filename = getAttachmentName();
            localUri = ChatService.buildDir(this.cnUid) + filename;
            localUri = PreferenceStore.resolveCacheFilePath(localUri, getContext());
            file = new File(localUri);
            Log.d(TAG, "got local #2 " + localUri);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }
}
