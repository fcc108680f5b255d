/*
 * Runs one chat attachment transfer on its own worker thread. An upload posts a local file as a
 * multipart HTTPS request, and a download reads a URL into memory and saves it as a profile
 * picture, a sticker or an ordinary attachment. Both paths report progress through setProgress,
 * which stores the percentage and forwards it to the FileSharingDelegate. Each transfer ends with
 * a done, error or canceled callback from the worker thread. cancel interrupts the worker, and the
 * copy loops check that flag between reads, turning it into the canceled callback.
 */
package co.nortevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneCore;
import co.nortevo.sync.ContactsSyncAdapterService;
import co.nortevo.ui.OutputStreamListener;
import co.nortevo.ui.ProgressOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class FileSharing {
    /**
     * Chat message the transfer belongs to. Its sender names the download's owner, and its type
     * bits decide whether a download is saved as a profile picture.
     */
    private final LinphoneChatMessage message;
    /**
     * Set once at construction and only read back through getDirection; nothing in this class
     * branches on it.
     */
    private Direction direction;
    /**
     * Worker started by newDownloadFile or newUploadFile; cancel interrupts whichever one ran
     * last.
     */
    private Thread thread;
    private FileSharingDelegate delegate;
    /**
     * Local file to upload. For a download it is cleared when the worker starts and then holds the
     * saved path, or null on failure.
     */
    private String filePath;
    /**
     * Last percentage passed to setProgress, written by the worker thread and read by getProgress.
     */
    private int progress;

    public enum Direction {
        UPLOAD, DOWNLOAD
    }

    /**
     * Reports 0 to the delegate straight away, so the delegate must be non-null. The progress
     * field is not written here and keeps its default 0.
     */
    FileSharing(String filePath, LinphoneChatMessage message, Direction direction, FileSharingDelegate delegate) {
        this.filePath = filePath;
        this.message = message;
        this.direction = direction;
        this.delegate = delegate;
        delegate.setProgress(this, 0);
    }

    /**
     * The sender's user name is read on the calling thread and handed to downloadFile for naming
     * the saved file. A null or empty path becomes downloadError, and an interrupt becomes
     * downloadCanceled.
     */
    void newDownloadFile(final String serverPath, final Context context) {
        final FileSharing fs = this;
        final String fromUser = message.getFrom().getUserName();
        thread = new Thread(new Runnable() {
            @Override public void run() {
                // Cleared so a failed download never leaves the construction-time path in place.
                filePath = null;
                try {
                    filePath = downloadFile(serverPath, fromUser, context);
                    if (filePath != null && filePath.length() != 0) {
                        delegate.downloadDone(fs, filePath);
                    }
                    else {
                        delegate.downloadError(fs);
                    }
                } catch (InterruptedException e) {
                    delegate.downloadCanceled(fs);
                }
            }
        });
        thread.start();
    }
    /**
     * Uploads the path given at construction. Any non-empty server reply counts as success and
     * goes to uploadDone unchanged; null or empty, which uploadFile returns on any non-interrupt
     * failure, becomes uploadError.
     */
    void newUploadFile(final String serverPath, final Context context) {
        final FileSharing fs = this;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String lret = uploadFile(serverPath, filePath, context);
                    if (lret != null && lret.length() != 0) {
                        delegate.uploadDone(fs, lret);
                    } else {
                        delegate.uploadError(fs);
                    }
                } catch (InterruptedException e) {
                    delegate.uploadCanceled(fs);
                }
            }
        });
        thread.start();
    }

    /**
     * Only sets the interrupt flag. The transfer stops at the next loop check, so a connect or
     * response read that is blocking runs on until it returns.
     */
    public void cancel() {
        thread.interrupt();
    }

    /**
     * Sends the file as a single multipart/form-data part and returns the whole response body as a
     * string. Returns null on any failure except an interrupt, which is rethrown so the caller can
     * report cancellation. The file name and size also travel as custom request headers.
     */
    private String uploadFile(String mServerPath, String mFilePath, Context context) throws InterruptedException {
        HttpsURLConnection uc = null;
        File fin = new File(mFilePath);
        final String mFileName = fin.getName();
        // Read before sending; File.length gives 0 for a missing file, which the progress listener
        // treats as complete.
        final long mSize = fin.length();
        String lret = null;
        String lsLineEnd = "\r\n";
        String lsTwoHyphens = "--";
        String lsBoundary = "---------------------------14737809831466499882746641449";
        FileInputStream fileInputStream = null;
        try {
            URL url = new URL(mServerPath);
            uc = (HttpsURLConnection) url.openConnection();
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod("POST");
            uc.setConnectTimeout(6000);
            // A read timeout of 0 waits for the reply without limit, while connecting must succeed
            // within 6 seconds.
            uc.setReadTimeout(0);
            // Replaces the default TLS socket factory with one built for this context.
            uc.setSSLSocketFactory(Zing.zingSocketFactory(context));
            uc.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary declared here must match the one written around the part below, where
            // it is preceded by two hyphens.
            uc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + lsBoundary);
            uc.setRequestProperty("uploaded_file", mFileName);
            uc.setRequestProperty("X-IDENTITY", MainActivity.me);
            uc.setRequestProperty("X-NAME", mFileName);
            uc.setRequestProperty("X-SIZE", String.valueOf(mSize));

            // The counting stream sits under the DataOutputStream, so every byte written below,
            // the multipart framing included, reaches the listener.
            final ProgressOutputStream pos = new ProgressOutputStream(uc.getOutputStream());
            pos.setListener(new OutputStreamListener() {
                long totalBytes = 0;
                @Override public void onBytesWrite(int written) {
                    totalBytes += written;
                    // An empty file would divide by zero, so it reports 100. Otherwise the count
                    // includes header and trailer bytes and can pass 100 near the end: a 1000-byte
                    // file with 200 bytes of framing ends at 120.
                    if (mSize == 0)
                        setProgress(100);
                    else
                        setProgress( (int) (100 * (totalBytes) / mSize));
                }
            });

            DataOutputStream dos = new DataOutputStream(pos);

            // Part header: a leading blank line, the boundary line, the disposition naming the
            // form field and the file, the content type, then the empty line that ends the
            // headers.
            dos.writeBytes(lsLineEnd);
            dos.writeBytes(lsTwoHyphens + lsBoundary + lsLineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\""+mFileName+"\""+lsLineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lsLineEnd);
            dos.writeBytes(lsLineEnd);

            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];

            int read;
            fileInputStream = new FileInputStream(mFilePath);
            // Copies up to 8192 bytes per read. The interrupt is checked before each write, so a
            // cancel takes effect within one buffer.
            while ((read = fileInputStream.read(buffer, 0, bufferSize)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    dos.close();
                    fileInputStream.close();
                    // Passes through the catch below that rethrows it, so newUploadFile reports a
                    // cancel rather than an error.
                    throw new InterruptedException();
                }
                dos.write(buffer, 0, read);
            }

            fileInputStream.close();

            dos.writeBytes(lsLineEnd);
            // The closing boundary carries trailing hyphens to end the multipart body.
            dos.writeBytes(lsTwoHyphens + lsBoundary + lsTwoHyphens + lsLineEnd);

            // close streams
            dos.flush();
            // The request body must be complete and closed before getInputStream reads the reply.
            dos.close();

            //get response
            InputStream is = uc.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Buffers the whole reply in memory, reusing the upload buffer. new String decodes it
            // with the platform default charset.
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            byte[] result = bos.toByteArray();
            bos.close();
            is.close();
            lret = new String(result);

        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            // Network errors, file errors and HTTP error statuses, which make getInputStream
            // throw, all land here and leave lret null.
            ex.printStackTrace();
        } finally {
            if (uc != null) uc.disconnect();
            // Closed here too, since a write that fails partway skips the close above.
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lret;
    }
    /**
     * Reads the whole response into memory, saves it by message type and URL, and returns the
     * saved path. Returns null for an empty body or any failure; an interrupt is rethrown.
     */
    private String downloadFile(String urlOfFile, String fromUser, Context context) throws InterruptedException {
        int current;
        long sizeOfFile = 0;
        int downloadProgress = 0;
        // The size parameter only feeds the progress, so one that is empty or no number leaves it 0.
        String[] sizeToSplit = urlOfFile.split("[?&]size=");
        if (sizeToSplit.length > 1) {
            // Keeps only the value up to the next parameter: "file=a&size=2048&x=1" gives "2048".
            sizeToSplit = sizeToSplit[1].split("&", 2);
            try {
                sizeOfFile = Long.valueOf(sizeToSplit[0]);
            } catch (NumberFormatException e) {
                sizeOfFile = 0;
            }
        }

        BufferedInputStream bis = null;
        try {
            URL url = new URL(urlOfFile);
            URLConnection uc = url.openConnection();
            ((HttpsURLConnection) uc).setSSLSocketFactory(Zing.zingSocketFactory(context));
            InputStream is = uc.getInputStream();

            bis = new BufferedInputStream(is);
            // Starts at 50 bytes and grows as needed while the stream is read one byte at a time.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            while ((current = bis.read()) != -1) {
                // Checked once per byte, so a cancel stops the loop at the next byte.
                if (Thread.currentThread().isInterrupted()) {
                    is.close();
                    throw new InterruptedException();
                }
                baf.append((byte) current);
                if (sizeOfFile > 0) {
                    // Uses long arithmetic so large files don't overflow. A report is sent only
                    // when the value rises more than 5 points past the last one: with size 1000
                    // the reports are 6, 12, 18 and so on up to 96, and 100 is never sent.
                    int percentage = (int) (baf.length() * 100L / sizeOfFile);
                    if (percentage > downloadProgress + 5) {
                        downloadProgress = percentage;
                        setProgress(percentage);
                    }
                }
            }
            String filePath = null;
            // An empty body counts as a failure, so the caller reports downloadError.
            if (baf.isEmpty()) return null;
            byte[] fileData = baf.toByteArray();

            // profile picture message type bits
            if ((message.getMsgType() & 0x2403L) == 0x2403L) {
                // Profile pictures go to a folder for the sender and also update the contact
                // photo.
                filePath = saveProfilePicture(fileData, urlOfFile);
            } else {
                // Otherwise the URL decides the kind. Stickers go to the sticker folder;
                // everything else goes to a unique name built from the URL, the sender and the
                // kind.
                GappUtils.AttachmentType attachmentType = GappUtils.getAttachmentType(urlOfFile);
                if (attachmentType == GappUtils.AttachmentType.Sticker) {
                    filePath = saveSticker(fileData, urlOfFile);
                } else {
                    filePath = GappManager.getUniqueName(urlOfFile, fromUser, attachmentType);
                    try {
                        FileOutputStream fos = new FileOutputStream(filePath);
                        fos.write(fileData);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A write failure returns null at once; the finally block below still
                        // closes the input stream.
                        return null;
                    }
                }
            }

            bis.close();
            return filePath;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closed here too, since the early returns and the failures skip the close above.
            try {
                if (bis != null) bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Writes the full image under the upper-cased sender name, named by the number in the URL's
     * file parameter. It then pushes a 64-pixel thumbnail to the contact's photo and records that
     * number with the core.
     */
    private String saveProfilePicture(byte[] data, String urlOfFile)
    {
        String photoSource     = message.getFrom().getUserName().toUpperCase(Locale.US);
        // Takes the text after "file=" up to a case-insensitive JPG suffix, so "file=12345.jpg"
        // gives 12345. A missing parameter or a non-number throws, and downloadFile's catch turns
        // that into a null result.
        Long   profilePhotoTS  = Long.valueOf(urlOfFile.split("file=")[1].split("(?i).JPG")[0]);
        String profilePhotoDir = Zing.profilePictureDirectory + File.separator + photoSource;
        // mkdir creates only the last level, so the profile picture directory must already exist.
        // Its result is ignored, and a failed write below returns null.
        new File(profilePhotoDir).mkdir();
        String profilePhotoSourceFile = profilePhotoDir + File.separator + String.valueOf(profilePhotoTS) + ".JPG";
        File saveDest = new File(profilePhotoSourceFile);
        try {
            OutputStream fOut = new FileOutputStream(saveDest);
            fOut.write(data);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        //resize to thumbnail size for contact picture
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Returns null when the bytes don't decode as an image, even though the full file is
        // already on disk.
        if (bm == null)
            return null;

        //take 64x64
        int wantedWidth = 64;
        int wantedHeight = 64;
        int newWidth = wantedWidth;
        int newHeight = wantedHeight;
        int currentHeight = bm.getHeight();
        int currentWidth = bm.getWidth();

        // Sets the longer side to 64 and scales the other in proportion, truncating: 300x200
        // becomes 64x42. A square image stays 64x64.
        if (currentHeight > currentWidth) {
            newHeight = wantedHeight;
            newWidth = (int) (wantedWidth * ((float) currentWidth / (float) currentHeight));
        } else if (currentWidth > currentHeight) {
            newWidth = wantedWidth;
            newHeight = (int) (wantedHeight * ((float) currentHeight / (float) currentWidth));
        }
        // Passing false turns off bilinear filtering during scaling.
        Bitmap resizedPhoto = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        ByteArrayOutputStream    stream            = new ByteArrayOutputStream();
        // Compressed at the highest JPEG quality. The bytes reach the contact only when a raw id
        // above 0 is found for the sender.
        resizedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        Long rawId = Zing.getInstance().getRawIdFromNumber(photoSource);
        if (rawId != null && rawId > 0) {
            ContactsSyncAdapterService.updateContactPhoto(rawId, photoSource, stream.toByteArray(), profilePhotoTS);
        }
        // Recycled once its JPEG bytes are in the stream, which no longer needs the bitmap.
        resizedPhoto.recycle();
        LinphoneCore mLc = GappManager.getLcIfManagerNotDestroyedOrNull();
        // The core update is skipped when the manager is gone, but the saved path is still
        // returned.
        if (mLc != null)
            mLc.gappContactSetPhotoTS(photoSource, profilePhotoTS);

        return profilePhotoSourceFile;
    }
    /**
     * Saves the data as the group folder and number file inside the sticker directory, both taken
     * from the URL and defaulting to 0. Returns the absolute path, or null on any failure.
     */
    private String saveSticker(byte[] data, String urlOfFile) {
        try {
            String[] params = urlOfFile.split("&");
            String groupId = "0";
            String number = "0";
            for (String param : params) {
                // Matched by prefix, and a later match overwrites an earlier one; group=7 and
                // number=3 give 7/3.jpg.
                if (param.startsWith("group"))
                    groupId = param.substring("group=".length());
                if (param.startsWith("number"))
                    number = param.substring("number=".length());
            }
            String stickerFileName = Zing.stickerDirectory +
                    File.separator + groupId +
                    File.separator + number + ".jpg";
            File stickerFile = new File(stickerFileName);
            // The canonical sticker folder with a trailing separator is the prefix every resolved
            // path must keep. Values such as ".." that resolve outside it return null.
            String stickerBase = new File(Zing.stickerDirectory + File.separator).getCanonicalPath();
            if (!stickerBase.endsWith(File.separator))
                stickerBase += File.separator;
            if (!stickerFile.getCanonicalPath().startsWith(stickerBase))
                return null;
            // Creates the group folder, and any missing parents, before the file is opened.
            stickerFile.getParentFile().mkdirs();
            OutputStream fOut = new FileOutputStream(stickerFile);
            fOut.write(data);
            fOut.flush();
            fOut.close();
            return stickerFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the value and then forwards it. It runs on whatever thread calls it, which is the
     * worker during a transfer.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        delegate.setProgress(this, progress);
    }

    public LinphoneChatMessage getMessage() {
        return message;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * uploadDone receives the raw server reply and downloadDone the saved path. The done, error
     * and canceled calls come from the worker thread.
     */
    interface FileSharingDelegate {
        void setProgress(FileSharing fs, int progress);
        void downloadDone(FileSharing fs, String path);
        void downloadCanceled(FileSharing fs);
        void downloadError(FileSharing fs);
        void uploadDone(FileSharing fs, String response);
        void uploadCanceled(FileSharing fs);
        void uploadError(FileSharing fs);
    }
}
