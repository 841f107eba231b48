/*
 * Displays PDF documents and a protected archive format in a PDFView, opening protected ones only
 * after an expiry check and a password step. A file chosen in the system picker, sent in a VIEW
 * intent or shared through SEND is stored in fileUri. A Timer task then posts to the main-thread
 * handler, which calls openUri. openUri resolves or copies the file, unpacks the archive into
 * storageDir, reads the extracted temp files, runs checkExpiry and requestFileAccess on worker
 * threads while it waits for them, and ends in showPdf or a restart. Fields such as passcode,
 * watermarkText, expired, serverUrl and startPage carry state between these steps, and
 * onBackPressed resets them.
 */
package com.pelveno.updfreader;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import pdf.document.PdfDocument;
import pdf.source.FileSource;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.exception.ZipException;

import zip.extract.ZipExtractor;

/**
 * The activity is its own page-change, load-complete and page-error listener, so every PDFView it
 * builds reports the current page, the table of contents and page failures back here.
 */
public class MainActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    public static final String logTag = MainActivity.class.getSimpleName();
    public String title;
    /**
     * Every temp file and the external id.dat are read and written under this folder. It starts as
     * the external storage root, and on API 30 and later openUri switches it to filesDir/tmp, so
     * every later read in the same flow uses that folder.
     */
    public String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * One Timer serves the whole activity: each open gets a fresh task from openTask, and
     * onDestroy cancels the timer.
     */
    public Timer timer = new Timer();

    public Uri fileUri;

    public PDFView pdfView;

    /**
     * Holds the last reply body: decoded by checkExpiry, raw in requestFileAccess. It is static,
     * so it survives the activity restarts that a refusal or a back press starts.
     */
    public static String response = "";

    /**
     * Password handed to the PDF configurator in showPdf, filled from data.tmp or from the
     * server's PWDWD86: reply. It is static and only onBackPressed resets it, so a refusal restart
     * keeps whatever value it already held.
     */
    public static String passcode = "";

    /**
     * deviceId comes from id.dat in the app-private files folder and installId from id.dat under
     * storageDir. Each is a random UUID created on first use, and both are hashed into the request
     * that requestFileAccess sends.
     */
    public static String deviceId = "";
    public static String installId = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 42 && resultCode == RESULT_OK) {

            fileUri = data.getData();
            // The provider may give no display name, so the check below turns both null and the
            // text null into an empty title before setTitle sees it.
            title = DocumentFile.fromSingleUri(this, fileUri).getName();
            if(title == null || title.equals("null")) title = "";

            Toast.makeText(this, "Verifying the file...", Toast.LENGTH_SHORT).show();

            // The open is deferred by 500 ms through the timer. The task only posts to handler, so
            // openUri still runs on the main thread, where it may touch views.
            timer.schedule(openTask(), 500);
        }
    }

    /** A new task each time: a TimerTask can be scheduled only once. */
    public TimerTask openTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // what is set to 1, but handleMessage never reads it: any message reaching handler
                // opens the current fileUri.
                Message msg = new Message();
                msg.what =1;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. This is how a task on the Timer thread reaches openUri, which rebuilds views and
     * must run on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            openUri(fileUri);
        }
    };

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex digits. It
     * returns null when the path is not a regular file or when opening, reading or digesting
     * throws.
     */
    public static String md5OfFile(File file){
        if(!file.isFile()){
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer,0,1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] bytes = digest.digest();

        StringBuilder sb = new StringBuilder("");
        if(bytes!=null && bytes .length >0){
            for (int i = 0; i < bytes .length; i++) {
                // Masks the signed byte into 0..255 and pads single digits. Byte 0x0A gives a,
                // which is padded to 0a; byte 0xF3 (-13 as a signed byte) gives f3.
                int b = 0xFF & bytes[i];
                String hex = Integer.toHexString(b);
                if(hex.length() < 2){
                    sb.append(0);
                }
                sb.append(hex);
            }
            return sb.toString();
        }else {
            return null;
        }
    }

    /**
     * Walks the bookmarks depth first and logs each title with its page index. sep grows by one
     * dash per level, so a top entry logs with -, its children with -- and grandchildren with ---.
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark bookmark : tree) {
            Log.e(logTag, String.format("%s %s, p %d", sep, bookmark.title, bookmark.pageIdx));
            if (!bookmark.children.isEmpty()) {
                printBookmarksTree(bookmark.children, sep + "-");
            }
        }
    }

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The thread policy permits everything on the main thread, so the file reads and writes
        // that openUri does there raise no StrictMode violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // FLAG_SECURE keeps the window out of screenshots and screen recordings and blanks its
        // preview in the recent-apps list. It is set here, again after setContentView, in showPdf
        // and in onPause.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        pdfView = findViewById(R.id.pdfView);

        Log.i(logTag, "onCreate");

        System.out.println("reader: FileURI: " + title);

        // Each creation starts with no pending plain-PDF display; openUri is the only place that
        // sets mode to 1.
        mode=0;
        pdfView.setBackgroundColor(Color.LTGRAY);

        // fileUri is an instance field, so on a new activity it is null and this block is skipped;
        // only a URI already held by this instance is reopened here.
        if(fileUri != null) {

            title = DocumentFile.fromSingleUri(this, fileUri).getName();

            if(title == null || title.equals("null")) title = "";

            openUri(fileUri);

        }

        setTitle(title);

        // Launch sources are tried in order. An intent with data goes to handleIntent. Without
        // data, a SEND share carrying an EXTRA_STREAM URI is scheduled the same way. With neither,
        // the check at the end of onCreate opens the picker.
        if(getIntent() != null) {
            if(getIntent().getData() != null)
                handleIntent();
            else{
                System.out.println("reader: getIntent not Null ");
                System.out.println("reader: Action:" + getIntent().getAction());
                // A share carries the file in EXTRA_STREAM rather than in getData, so both the
                // extra and the SEND action are needed to take this path.
                if(getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null && getIntent().getAction().equals(Intent.ACTION_SEND)){
                    System.out.println("reader: ACTION_SEND");
                    System.out.println("reader: ACTION_SEND_Data:" + getIntent().getParcelableExtra(Intent.EXTRA_STREAM).toString());

                    fileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    if(fileUri != null) {

                        title = DocumentFile.fromSingleUri(this, fileUri).getName();

                        Toast.makeText(this, "Verifying the file...", Toast.LENGTH_SHORT).show();

                        timer.schedule(openTask(), 500);

                        Log.e(logTag,fileUri.toString());
                    }
                }
            }
        }

        // Up to two permission requests go out: code 42042 when read access is missing and code
        // 100 when write access is missing. onRequestPermissionsResult acts only on 42042, and a
        // grant there opens the picker again.
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{
                            READ_EXTERNAL_STORAGE,
                            WRITE_EXTERNAL_STORAGE,
                            INTERNET,
                            ACCESS_NETWORK_STATE
                    },
                    42042);
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{
                            WRITE_EXTERNAL_STORAGE,
                            READ_EXTERNAL_STORAGE,
                            ACCESS_NETWORK_STATE,
                            INTERNET
                    },
                    100);

        // The picker opens only when the launch carried no file. pickFile also loads or creates
        // the two ids that requestFileAccess sends later.
        if(getIntent().getData() == null && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) == null)
            pickFile();

    }

    /**
     * Replaces the current PDFView with a new one in the same parent and loads pdfFile through a
     * FileSource. The configurator opens at startPage, uses passcode as the document password and
     * sends all three callbacks to this activity. A watermark from wm.tmp is then laid over the
     * document and brought to the front.
     */
    public final void showPdf(File pdfFile) {

        System.out.println("reader:File:" + pdfFile.toString());

        // The old view is taken out of its parent before the fresh one is added there, sized to
        // fill the parent's full width and height.
        ViewGroup parent = (ViewGroup) pdfView.getParent();
        parent.removeView(pdfView);

        pdfView = null;

        pdfView = new PDFView(this, null);

        pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        parent.addView(pdfView);

        PDFView.Configurator configurator = pdfView.new Configurator(new FileSource(pdfFile));
        // startPage holds the page that onPageChanged last stored, so the new view reopens where
        // the previous one was; onBackPressed resets it to 0.
        configurator.defaultPage = startPage;
        configurator.onPageChangeListener = this;
        configurator.annotationRendering = true;
        configurator.onLoadCompleteListener = this;
        configurator.password = passcode;
        configurator.scrollHandle = new DefaultScrollHandle(this);
        configurator.spacing = 10;
        configurator.onPageErrorListener = this;
        configurator.load();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;

        if(watermarkText != "") {

            WaterMarkView waterMarkView = findViewById(R.id.water_mark_view);
            waterMarkView.setColorText(watermarkColor);
            new WaterMarkView(this, watermarkText);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
            WaterMarkView wm = findViewById(R.id.water_mark_view);
            wm.setWaterMark(watermarkText);
            wm.setColorText(watermarkColor);
            // Text size is the screen width divided by the number of characters, so the text spans
            // about one screen width. A screen 1080 px wide and a 12-character text give a size of
            // 90.
            wm.setTextSize((float) widthPixels / watermarkText.length());
            wm.setVisibility(View.VISIBLE);
            // bringToFront moves the watermark to the end of its parent's child order, above
            // siblings added before it.
            wm.bringToFront();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    /**
     * openUri sets mode to 1 for a .updft file and for a PDF without the embedded marker. Only the
     * marker-free PDF reaches the plain display at the end of openUri, because the .updft branch
     * returns first.
     */
    public Integer mode =0;
    public Integer startPage = 0;

    @Override
    public void loadComplete(int nbPages) {
        // Logs the table of contents after the document has loaded, starting with a single dash
        // for top-level entries.
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Remembers the current page so that a rebuilt view in showPdf opens on it.
        startPage = page;
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e(logTag, "Cannot load page " + page, t);
    }

    @Override
    public void onBackPressed(){

        Log.d(logTag, "onBackPressed()");

        // super.onBackPressed normally finishes the activity; the code after it then chooses
        // between ending the process and starting a fresh activity.
        super.onBackPressed();

        // With no pages loaded, nothing was open and the process ends. Otherwise all document
        // state, including the static passcode, is cleared and a new MainActivity is started. Its
        // intent has no data, so it reaches pickFile again.
        if (pdfView.getPageCount() < 1) {
            System.exit(0);
        }
        else {
            mode=0;
            passcode = "";
            watermarkText ="";
            watermarkColor = "Red";
            mode =0;
            startPage=0;
            serverUrl = "";
            expired = false;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Takes the URI from the intent's data, sets the title from its display name and schedules the
     * open through the timer, the same way a picked file is opened.
     */
    public final void handleIntent() {
        fileUri = getIntent().getData();
        System.out.println("reader: handleIntent uri: " + fileUri.toString());
        if(fileUri != null) {

            title = DocumentFile.fromSingleUri(this, fileUri).getName();

            Toast.makeText(this, "Verifying the file...", Toast.LENGTH_SHORT).show();

            timer.schedule(openTask(), 500);
        }
    }

    /** Loads the stored install ids and asks the user to pick a file. */
    public void pickFile(){

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        try {
            // installId lives in id.dat under storageDir, which is external storage unless openUri
            // has switched it. An existing file gives its first line, trimmed. Otherwise a new
            // UUID is written and read back. Any failure is swallowed, and installId keeps its
            // earlier value.
            File filepath = new File(storageDir + "/" + "id.dat");
            DataInputStream dis;
            FileInputStream fstream;
            if (filepath.exists()) {
                fstream = new FileInputStream(filepath);
                dis = new DataInputStream(fstream);
                installId = dis.readLine();
                installId = installId.trim();
                Log.println(Log.ERROR, "WDERROR", "111: " + installId);
            }
            else {
                installId = UUID.randomUUID().toString();
                FileOutputStream fos = new FileOutputStream(filepath);
                fos.write(installId.getBytes());
                fos.flush();
                fos.close();
                fstream = new FileInputStream(filepath);
                dis = new DataInputStream(fstream);
                installId = dis.readLine();
                installId = installId.trim();
                Log.println(Log.ERROR, "WDERROR", "222: " + installId);
            }
            dis.close();
            fstream.close();
        } catch (Exception e) {
        }

        InputStream inputStream;
        InputStreamReader inputreader;

        try {
            // deviceId uses a second id.dat in the app-private files folder, opened by name. When
            // that file cannot be opened, the catch below creates it.
            inputStream = getApplicationContext().openFileInput("id.dat");
            inputreader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            try (BufferedReader reader = new BufferedReader(inputreader)) {
                deviceId = reader.readLine();
                deviceId = deviceId.trim();
                Log.println(Log.ERROR, "WDERROR", "333: " + deviceId);
            } catch (IOException e) {
                Log.println(Log.ERROR, "WDERROR", "IOError1: " + e.getMessage());
            }
            inputStream.close();
        }catch(Exception e){
            // no readable id yet: create a new one and read it back
            try {
                deviceId = UUID.randomUUID().toString();
                // MODE_PRIVATE without MODE_APPEND overwrites the file, so it holds exactly one
                // UUID after this write.
                try (FileOutputStream fos = getApplicationContext().openFileOutput("id.dat", Context.MODE_PRIVATE)) {
                    fos.write(deviceId.getBytes());
                }
                inputStream = getApplicationContext().openFileInput("id.dat");
                inputreader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                try (BufferedReader reader = new BufferedReader(inputreader)) {
                    deviceId = reader.readLine();
                    deviceId = deviceId.trim();
                    Log.println(Log.ERROR, "WDERROR", "444: " + deviceId);
                } catch (IOException e2) {
                }
                inputStream.close();
            } catch (Exception e1) {
            }
        }

        try {
            Toast.makeText(this, "Select a UPDF file", Toast.LENGTH_SHORT).show();
            // Request code 42 is the one onActivityResult waits for.
            startActivityForResult(intent, 42);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "toast pick file error", Toast.LENGTH_SHORT).show();
        }
    }



    /**is called when user give a request permission
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the read-storage request is acted on, and only its first permission is checked. A
        // grant opens the picker again even if onCreate already opened it.
        if (requestCode == 42042 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            pickFile();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling drops any scheduled open that has not yet fired, so openUri does not run
        // after the activity is gone.
        timer.cancel();
        finish();
    }

    @Override
    public void onPause() {
        // The flag is set again before the system takes its recent-apps snapshot during the pause.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
                );
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Filled from the two lines of wm.tmp and used by showPdf; onBackPressed resets them to an
     * empty text and Red.
     */
    public String watermarkText = "";
    public String watermarkColor = "Red";

    /**
     * Deletes the named temp files that the open flow reads from storageDir: data, expiry, tamper,
     * watermark, server address, the document and others. It runs before every extraction, so
     * values left by an earlier document cannot be read for the next one. Files that do not exist
     * are skipped.
     */
    public final void deleteTempFiles(){
        File fileTmp;
            fileTmp = new File(storageDir + "/" + "protected.tmp");
            if(fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "exp.tmp");
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "ts.tmp");
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "r.tmp");
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "wm.tmp");
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "pages.tmp");
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "data.tmp");
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp = new File(storageDir + "/" + "server.tmp");
            if (fileTmp.exists()) fileTmp.delete();
    }

    /**
     * Copies the content at uri into the app files folder under its display name and returns that
     * path. The name comes from the provider's DISPLAY_NAME column and is cut to its last segment
     * by fileNameOnly. A copy failure is logged, and the path is still returned.
     */
    public static String copyUriToFile(Uri uri, Context context) {

        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);

        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

        // Only the first row of the cursor is read, which is the row for this single URI.
        returnCursor.moveToFirst();

        String name = fileNameOnly(returnCursor.getString(nameIndex));
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        File file = new File(context.getFilesDir(), name);
        try {

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            // The buffer is the smaller of available() and 1 MiB. When available() reports 0, as a
            // content stream may, the full 1 MiB is used. With 4096 bytes available the buffer is
            // 4096 bytes. The loop reads to end of stream either way, so the size only sets the
            // chunk length.
            int maxBufferSize = 1 * 1024 * 1024;
            int bytesAvailable = inputStream.available();

            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            if (bufferSize <= 0) bufferSize = maxBufferSize;

            final byte[] buffers = new byte[bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            Log.e("File Size", "Size " + file.length());
            inputStream.close();
            outputStream.close();
            Log.e("File Path", "Path " + file.getPath());
            Log.e("File Size", "Size " + file.length());
        } catch (Exception e) {
            Log.e("Exception", "Cannot copy " + uri, e);
        }
        return file.getPath();
    }

    /**
     * Makes the same copy as copyUriToFile, but into filesDir/subdir, in 1 KiB chunks. An empty
     * subdir writes straight into filesDir. Like the other copy, it returns the path even when
     * copying threw.
     */
    public final String copyUriToSubdir(Uri uri, String subdir, Context context) {
        final String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

        Cursor returnCursor = context.getContentResolver().query(uri, projection, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

        returnCursor.moveToFirst();

        String name = fileNameOnly(returnCursor.getString(nameIndex));
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();

        File file;
        if(!subdir.equals("")) {
            File subdirFile = new File(context.getFilesDir() + "/" + subdir);
            // mkdir creates only one folder level, which is enough because filesDir itself already
            // exists.
            if(!subdirFile.exists()) subdirFile.mkdir();
            file = new File(context.getFilesDir() + "/" + subdir + "/" + name);
        }
        else
            file = new File(context.getFilesDir() + "/" + name);

        try {

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            inputStream.close();
            outputStream.close();

        } catch (Exception e) {
            Log.e("Exception", "Cannot copy " + uri, e);
        }
        return file.getPath();
    }

    /**
     * Keeps only the last segment of a provider display name, so a name such as ../notes/a.pdf
     * becomes a.pdf. A null name is returned as null.
     */
    private static String fileNameOnly(String displayName) {
        if (displayName == null) return null;
        return new File(displayName).getName();
    }

    /**
     * Turns decimal character codes separated by WD860123 into text: 72WD86012373 gives HI. A
     * piece that does not parse, such as the empty piece left by a leading separator, is logged
     * and skipped. Each int is cast to char, so values above 65535 wrap around: 65601 becomes A.
     */
    public final String decodeChars(String inStr){
        StringBuffer outStrBuffer = new StringBuffer();
        String[] arrStr = inStr.split("WD860123");
        for(int i=0;i<arrStr.length;i++){
            if(arrStr[i].trim() != "") {
                try {
                    outStrBuffer.append((char) Integer.parseInt(arrStr[i]));
                }catch(Exception ex){
                    //ignore the char
                    Log.println(Log.WARN , "WDChar", arrStr[i]);
                }
            }
        }
        return outStrBuffer.toString();
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory.
     * A path that does not exist is not a directory, so only the final delete runs, and it just
     * returns false.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Resolves uri to a local file and opens it by the suffix of its name: .updft archives, .pdf
     * files that may carry an embedded archive, and .updf files. The protected branches unpack
     * into storageDir, read the tamper, watermark, expiry and password files, and end in showPdf
     * or in a refusal that restarts the activity. Only a PDF without the marker leaves mode at 1
     * and reaches the fromUri display at the end.
     */
    public final void openUri(Uri uri) {

        String fileName = null;
        try {
            // Below API 30, FileUtils resolves a filesystem path. From API 30 the file is copied
            // into a freshly emptied filesDir/tmp, and storageDir is pointed there so every later
            // temp-file step in this flow uses that folder.
            if (Build.VERSION.SDK_INT < 30) {
                fileName = FileUtils.getPath(this, uri);
            } else {
                String tmpFolderPath = this.getFilesDir() + "/tmp";
                File tmpFolder = new File(tmpFolderPath);
                deleteRecursive(tmpFolder);
                fileName = copyUriToSubdir(uri, "tmp",  this);
                Log.println(Log.ERROR, "WDERROR", "NETMSG: checkpointdisplayFromUri " + fileName);
                storageDir = this.getFilesDir() + "/tmp";
            }
        } catch (Exception ex) {
        }

        // When no path was found, the content is copied into filesDir under its display name and
        // opened from there.
        if (TextUtils.isEmpty(fileName)) {
            fileName = copyUriToFile(uri, this);
        }

        String zipPath = fileName;
        // The last six characters, lowercased, pick this branch, so .UPDFT matches too. A path
        // shorter than six characters makes substring throw.
        String zipExt = zipPath.substring(zipPath.length() - 6, zipPath.length()).toLowerCase();
        if (zipExt.equals(".updft")) {
            mode = 1;
            ContentResolver cR = this.getBaseContext().getContentResolver();
            String type = cR.getType(uri);

            String fileResult = "";

            // Old temp files are deleted first, so only what this archive yields is read below.
            deleteTempFiles();

            // try each known archive password until one extracts the content
            for(int i=0;i<6;i++) {
                try {
                    // Each index tries one fixed archive password. A ZipException leaves
                    // fileResult unchanged and the loop goes on to the next password; once
                    // fileResult holds a result, the check after the try ends the loop. If all six
                    // attempts throw, the flow continues with whatever files exist.
                    if(i==0) {
                        ZipExtractor extractor = new ZipExtractor("1104SuperFlyCrazy1986Pool(%&((%&&");
                        fileResult = extractor.extract(zipPath, storageDir);
                    }
                    else if(i==1) {
                        ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123Crack!&@*&$!");
                        fileResult = extractor.extract(zipPath, storageDir);
                    }
                    else if(i==2) {
                        ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123Crack)*(&^%@");
                        fileResult = extractor.extract(zipPath, storageDir);
                    }
                    else if(i==3) {
                        ZipExtractor extractor = new ZipExtractor("1104NNN1986Pool(%&((%&&");
                        fileResult = extractor.extract(zipPath, storageDir);
                    }
                    else if(i==4) {
                        ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThanWWWCrack!&@*&$!");
                        fileResult = extractor.extract(zipPath, storageDir);
                    }
                    else if(i==5) {
                        ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123CCC)*(&^%@");
                        fileResult = extractor.extract(zipPath, storageDir);
                    }
                }
                catch (ZipException e){
                }
                if(fileResult.trim() != "") break;
            }

            ((WaterMarkView) findViewById(R.id.water_mark_view)).setVisibility(View.INVISIBLE);
            // The first line of ts.tmp, decoded, becomes the tamper value that requestFileAccess
            // appends to the file hash. It stays empty when the file is missing or unreadable.
            File filepathts = new File(storageDir + "/" + "ts.tmp");
            String tempVal = "";
            if (filepathts.exists()) {
                DataInputStream dis;
                FileInputStream fstream;
                try {
                    fstream = new FileInputStream(filepathts);
                    dis = new DataInputStream(fstream);
                    tempVal = decodeChars(dis.readLine());
                    dis.close();
                    fstream.close();
                }catch(Exception e){
                }
            }
            String tamperchecksum = tempVal;
            // wm.tmp holds the watermark text on its first line and its color on the second;
            // decodeChars decodes both.
            File filepathcs = new File(storageDir + "/" + "wm.tmp");
            if (filepathcs.exists()) {
                DataInputStream dis;
                FileInputStream fstream;
                try {
                    fstream = new FileInputStream(filepathcs);
                    dis = new DataInputStream(fstream);
                    watermarkText = decodeChars(dis.readLine());
                    watermarkColor = decodeChars(dis.readLine());
                    dis.close();
                    fstream.close();
                }catch(Exception e){
                }
            }

            Runnable getExpiry = new Runnable() {
                public void run() {
                    checkExpiry(MainActivity.this);
                }
            };
            Thread getExpiryThread;

            // checkExpiry runs on its own thread because it makes a network call, but this thread
            // polls every 500 ms until that thread ends. As a result, expired is only read after
            // checkExpiry has finished.
            getExpiryThread = new Thread(getExpiry);
            getExpiryThread.start();
            while(getExpiryThread.isAlive()){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            // A refusal starts a new activity without data, which takes the user back to the
            // picker, and finishes this one.
            if(expired) {
                Toast.makeText(this, "You are not allowed to open this file.\nThe Document is Expired.", Toast.LENGTH_SHORT).show();
                mode=0;
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            Log.println(Log.ERROR, "WDERROR", "NETMSG: checkpointTry");
            try {
                // When data.tmp is present, the password comes from the archive itself and no
                // server request is made.
                File filepath = new File(storageDir + "/" + "data.tmp");
                if (filepath.exists()) {
                    try {
                        DataInputStream dis;
                        FileInputStream fstream;
                        fstream = new FileInputStream(filepath);
                        dis = new DataInputStream(fstream);
                        try {
                            passcode = decodeChars(dis.readLine());
                        } catch(Exception ex) {}
                        dis.close();
                        fstream.close();
                        // A document whose file hash and decoded password both match this fixed
                        // pair is refused on this device.
                        String fm5_original = "c2c72a1161d214cd78323b4cff5d5d17";
                        String pwd_original = "123";
                        try {
                            if (md5OfFile(new File(zipPath)).toLowerCase().trim().equals(fm5_original) && passcode.equals(pwd_original)) {
                                Toast.makeText(this, "Opening the file on this device is not allowed.", Toast.LENGTH_SHORT).show();
                                mode = 0;
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        }catch(Exception ex){}
                        showPdf(new File(storageDir + "/" + "protected.tmp"));
                        return;
                    } catch (Exception e) {
                        Log.println(Log.ERROR, "WDERROR", "exp: " + e.getMessage());
                    }
                }
                else{
                    Log.println(Log.ERROR, "WDERROR", "NETMSG: checkpoint1");
                    // Without data.tmp, the password must come from the server whose address is
                    // stored in server.tmp.
                    File filepathServer = new File(storageDir + "/" + "server.tmp");
                    if (filepathServer.exists()) {
                        DataInputStream dis;
                        FileInputStream fstream;
                        try {
                            fstream = new FileInputStream(filepathServer);
                            dis = new DataInputStream(fstream);
                            serverUrl = decodeChars(dis.readLine());
                            dis.close();
                            fstream.close();
                        } catch (Exception e) {
                            Log.println(Log.ERROR, "WDERROR", "server: " + e.getMessage());
                        }
                    }
                    Log.println(Log.ERROR, "WDERROR", "NETMSG: checkpoint2 " + serverUrl);

                    // requestFileAccess does network I/O, so it runs on a worker thread. The poll
                    // loop below waits for that thread to end before passcode is checked.
                    Runnable requestAccess = new Runnable() {
                        public void run() {
                            requestFileAccess(zipPath, tamperchecksum);
                        }
                    };
                    Thread requestAccessThread;

                    requestAccessThread = new Thread(requestAccess);
                    requestAccessThread.start();
                    while(requestAccessThread.isAlive()){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    // Unless requestFileAccess stored a password, passcode keeps the empty value
                    // it was last reset to, and the file is refused.
                    if(passcode == "") {
                        Toast.makeText(this, "Opening the file on this device is not allowed.", Toast.LENGTH_SHORT).show();
                        mode=0;
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }

            } catch (Exception e) {
            }
            Toast.makeText(this, passcode, Toast.LENGTH_SHORT).show();
            // protected.tmp under storageDir is the document that this branch opens with passcode.
            showPdf(new File(storageDir + "/" + "protected.tmp"));
            return;
        }

        // The other formats are checked only when no earlier branch has set mode.
        if (mode == 0) {
            // The last four characters, lowercased, select the PDF path.
            if (fileName.substring(fileName.length() - 4, fileName.length()).toLowerCase().equals(".pdf")) {

                File file = new File(fileName);
                byte[] readbuff;
                RandomAccessFile rf = null;
                try {
                    rf = new RandomAccessFile(file, "r");

                    // a protected PDF carries the marker "WD86uPDF" at one of two fixed offsets, followed by the archive
                    boolean foundMarker = false;
                    // The marker is looked for at two fixed offsets, the first one before the
                    // second. Each needs the file to be longer than its offset plus 10, so that
                    // the 10-byte read fits.
                    long startPosition = 379679;
                    if (rf.length() > 379689) {
                        readbuff = new byte[10];
                        rf.seek(379679);
                        rf.read(readbuff);
                        String searchStr = new String(readbuff);
                        if (searchStr.length() > 8) {
                            if(searchStr.substring(0, 8).equals("WD86uPDF")) foundMarker = true;
                        }
                    }
                    if (!foundMarker) {
                        startPosition = 379508;
                        if (rf.length() > 379518) {
                            readbuff = new byte[10];
                            rf.seek(379508);
                            rf.read(readbuff);
                            String searchStr = new String(readbuff);
                            if (searchStr.length() > 8) {
                                if(searchStr.substring(0, 8).equals("WD86uPDF")) foundMarker = true;
                            }
                        }
                    }

                    // The embedded archive starts right after the 10 bytes read at the marker. A
                    // 500000-byte file with the marker at 379679 gives 500000 - 379679 - 10 =
                    // 120311 bytes. The first two bytes are overwritten with PK, the start of the
                    // ZIP local header signature, before the data is saved as pwdwd86.updft.
                    if (foundMarker) {
                        byte[] resultbuff = new byte[(int)(file.length() - startPosition - 10)];
                        rf.seek(startPosition + 10);
                        rf.read(resultbuff);
                        byte[]temp="PK".getBytes();
                        resultbuff[0]=temp[0];
                        resultbuff[1]=temp[1];

                        File filedata = new File(storageDir + "/" + "pwdwd86.updft");
                        FileOutputStream fos;
                        fos = new FileOutputStream(filedata);
                        fos.write(resultbuff);
                        fos.flush();
                        fos.close();

                        Uri fileUri = Uri.parse(storageDir + "/" + "pwdwd86.updft");

                        // fileName is resolved again from the original uri, so the fixed-pair hash
                        // check below hashes the outer PDF, not the archive cut out of it.
                        try {
                            fileName = FileUtils.getPath(this, uri);
                        } catch (Exception ex) {
                        }

                        if (TextUtils.isEmpty(fileName)) {
                            fileName = copyUriToFile(uri, this);
                        }

                        ContentResolver cR = this.getBaseContext().getContentResolver();
                        String type = cR.getType(fileUri);

                        deleteTempFiles();

                        String fileResult = "";

                        // Runs the same six-password sequence as the .updft branch, this time on
                        // the archive cut out of the PDF.
                        for(int i=0;i<6;i++) {
                            try {
                                if(i==0) {
                                    ZipExtractor extractor = new ZipExtractor("1104SuperFlyCrazy1986Pool(%&((%&&");
                                    fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                                }
                                else if(i==1) {
                                    ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123Crack!&@*&$!");
                                    fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                                }
                                else if(i==2) {
                                    ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123Crack)*(&^%@");
                                    fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                                }
                                else if(i==3) {
                                    ZipExtractor extractor = new ZipExtractor("1104NNN1986Pool(%&((%&&");
                                    fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                                }
                                else if(i==4) {
                                    ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThanWWWCrack!&@*&$!");
                                    fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                                }
                                else if(i==5) {
                                    ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123CCC)*(&^%@");
                                    fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                                }
                            }
                            catch (ZipException e){
                            }
                            if(fileResult.trim() != "") break;
                        }

                        ((WaterMarkView) findViewById(R.id.water_mark_view)).setVisibility(View.INVISIBLE);
                        // The tamper, watermark and expiry reads match those in the .updft branch.
                        File filepathts = new File(storageDir + "/" + "ts.tmp");
                        String tempVal = "";
                        if (filepathts.exists()) {
                            DataInputStream dis;
                            FileInputStream fstream;
                            try {
                                fstream = new FileInputStream(filepathts);
                                dis = new DataInputStream(fstream);
                                tempVal = decodeChars(dis.readLine());
                                dis.close();
                                fstream.close();
                            }catch(Exception e){
                            }
                        }
                        String tamperchecksum = tempVal;
                        File filepathcs = new File(storageDir + "/" + "wm.tmp");
                        if (filepathcs.exists()) {
                            DataInputStream dis;
                            FileInputStream fstream;
                            try {
                                fstream = new FileInputStream(filepathcs);
                                dis = new DataInputStream(fstream);
                                watermarkText = decodeChars(dis.readLine());
                                watermarkColor = decodeChars(dis.readLine());
                                dis.close();
                                fstream.close();
                            }catch(Exception e){
                            }
                        }

                        Date dateNow = new Date(System.currentTimeMillis());

                        File filepath = new File(storageDir + "/" + "exp.tmp");
                        if (filepath.exists()) {
                            DataInputStream dis;
                            FileInputStream fstream;
                            try {
                                fstream = new FileInputStream(filepath);
                                dis = new DataInputStream(fstream);
                                SimpleDateFormat sdf =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
                                Date exp;
                                try {
                                    exp = sdf.parse(decodeChars(dis.readLine()));
                                } catch (Exception e) {
                                }
                                dis.close();
                                fstream.close();
                            } catch (Exception e) {
                                Log.println(Log.ERROR, "WDERROR", "exp: " + e.getMessage());
                            }
                        }

                        Runnable getExpiry = new Runnable() {
                            public void run() {
                                checkExpiry(MainActivity.this);
                            }
                        };
                        Thread getExpiryThread;

                        getExpiryThread = new Thread(getExpiry);
                        getExpiryThread.start();
                        while(getExpiryThread.isAlive()){
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }

                        // An expired document restarts the activity before any password is read.
                        if(expired) {
                            Toast.makeText(this, "You are not allowed to open this PDF file.\nThe Document is Expired.", Toast.LENGTH_SHORT).show();
                            mode=0;
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }

                        filepath = new File(storageDir + "/" + "data.tmp");
                        if (filepath.exists()) {
                            DataInputStream dis;
                            FileInputStream fstream;
                            try {
                                fstream = new FileInputStream(filepath);
                                dis = new DataInputStream(fstream);
                                try {
                                    passcode = decodeChars(dis.readLine());
                                } catch(Exception ex) {}
                                dis.close();
                                fstream.close();
                                String fm5_original = "c2c72a1161d214cd78323b4cff5d5d17";
                                String pwd_original = "123";
                                try {
                                    if (md5OfFile(new File(fileName)).toLowerCase().trim().equals(fm5_original) && passcode.equals(pwd_original)) {
                                        Toast.makeText(this, "Opening the file on this device is not allowed.", Toast.LENGTH_SHORT).show();
                                        mode = 0;
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        return;
                                    }
                                }catch(Exception ex){}
                                showPdf(new File(storageDir + "/" + "protected.tmp"));
                                return;
                            } catch (Exception e) {
                                Log.println(Log.ERROR, "WDERROR", "exp: " + e.getMessage());
                            }
                        }
                        else{
                            try {
                                File filepathServer = new File(storageDir + "/" + "server.tmp");
                                if (filepathServer.exists()) {
                                    DataInputStream dis;
                                    FileInputStream fstream;
                                    try {
                                        fstream = new FileInputStream(filepathServer);
                                        dis = new DataInputStream(fstream);
                                        serverUrl = decodeChars(dis.readLine());
                                        dis.close();
                                        fstream.close();
                                    } catch (Exception e) {
                                        Log.println(Log.ERROR, "WDERROR", "server: " + e.getMessage());
                                    }
                                }

                                // The server receives the hash of the cut-out archive, not of the
                                // outer PDF.
                                Runnable requestAccess = new Runnable() {
                                    public void run() {
                                        requestFileAccess(storageDir + "/" + "pwdwd86.updft", tamperchecksum);
                                    }
                                };
                                Thread requestAccessThread;

                                requestAccessThread = new Thread(requestAccess);
                                requestAccessThread.start();
                                while(requestAccessThread.isAlive()){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                if(passcode == "") {
                                    Toast.makeText(this, "Opening the file on this device is not allowed.", Toast.LENGTH_SHORT).show();
                                    mode=0;
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }

                        // Reached when the server supplied a password, or when data.tmp existed
                        // but reading it threw.
                        showPdf(new File(storageDir + "/" + "protected.tmp"));

                    } else {
                        // no marker: show it as a plain PDF
                        mode = 1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // A .updf file is the archive itself with a two-byte change at its start. The whole
            // file is read, its first two bytes are set to PK, and the result is saved as
            // pwdwd86.updft before the same unpack steps run.
            if (fileName.substring(fileName.length() - 5, fileName.length()).toLowerCase().equals(".updf")) {

                File file = new File(fileName);
                RandomAccessFile rf = null;
                byte[] readbuff = null;
                try {
                    rf = new RandomAccessFile(file, "r");
                    // The whole file is read into one array, so its length must fit in an int.
                    readbuff = new byte[(int)file.length()];
                    rf.seek(0);
                    rf.read(readbuff);
                    byte[]temp="PK".getBytes();
                    readbuff[0]=temp[0];
                    readbuff[1]=temp[1];
                    File filedata = new File(storageDir + "/" + "pwdwd86.updft");
                    FileOutputStream fos;
                    fos = new FileOutputStream(filedata);
                    fos.write(readbuff);
                    fos.flush();
                    fos.close();

                    Uri fileUri = Uri.parse(storageDir + "/" + "pwdwd86.updft");

                    try {
                        fileName = FileUtils.getPath(this, uri);
                    } catch (Exception ex) {
                    }

                    // updfPath is the original file's path and is used only in the fixed-pair hash
                    // check.
                    String updfPath = TextUtils.isEmpty(fileName) ? copyUriToFile(uri, this) : fileName;

                    ContentResolver cR = this.getBaseContext().getContentResolver();
                    String type = cR.getType(fileUri);

                    String fileResult = "";

                    deleteTempFiles();

                    // Runs the same password sequence, on the rewritten copy.
                    for(int i=0;i<6;i++) {
                        try {
                            if(i==0) {
                                ZipExtractor extractor = new ZipExtractor("1104SuperFlyCrazy1986Pool(%&((%&&");
                                fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                            }
                            else if(i==1) {
                                ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123Crack!&@*&$!");
                                fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                            }
                            else if(i==2) {
                                ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123Crack)*(&^%@");
                                fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                            }
                            else if(i==3) {
                                ZipExtractor extractor = new ZipExtractor("1104NNN1986Pool(%&((%&&");
                                fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                            }
                            else if(i==4) {
                                ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThanWWWCrack!&@*&$!");
                                fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                            }
                            else if(i==5) {
                                ZipExtractor extractor = new ZipExtractor("SlamDunkHigherThan0123CCC)*(&^%@");
                                fileResult = extractor.extract(storageDir + "/" + "pwdwd86.updft", storageDir);
                            }
                        }
                        catch (ZipException e){
                        }
                        if(fileResult.trim() != "") break;
                    }

                    ((WaterMarkView) findViewById(R.id.water_mark_view)).setVisibility(View.INVISIBLE);
                    File filepathts = new File(storageDir + "/" + "ts.tmp");
                    String tempVal = "";
                    if (filepathts.exists()) {
                        DataInputStream dis;
                        FileInputStream fstream;
                        try {
                            fstream = new FileInputStream(filepathts);
                            dis = new DataInputStream(fstream);
                            tempVal = decodeChars(dis.readLine());
                            dis.close();
                            fstream.close();
                        }catch(Exception e){
                        }
                    }
                    String tamperchecksum = tempVal;
                    File filepathcs = new File(storageDir + "/" + "wm.tmp");
                    if (filepathcs.exists()) {
                        DataInputStream dis;
                        FileInputStream fstream;
                        try {
                            fstream = new FileInputStream(filepathcs);
                            dis = new DataInputStream(fstream);
                            watermarkText = decodeChars(dis.readLine());
                            watermarkColor = decodeChars(dis.readLine());
                            dis.close();
                            fstream.close();
                        }catch(Exception e){
                        }
                    }

                    Date dateNow = new Date(System.currentTimeMillis());

                    File filepath = new File(storageDir + "/" + "exp.tmp");
                    if (filepath.exists()) {
                        DataInputStream dis;
                        FileInputStream fstream;
                        try {
                            fstream = new FileInputStream(filepath);
                            dis = new DataInputStream(fstream);
                            SimpleDateFormat sdf =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
                            Date exp;
                            try {
                                exp = sdf.parse(decodeChars(dis.readLine()));
                            } catch (Exception e) {
                            }
                            dis.close();
                            fstream.close();
                        } catch (Exception e) {
                            Log.println(Log.ERROR, "WDERROR", "exp: " + e.getMessage());
                        }
                    }

                    Runnable getExpiry = new Runnable() {
                        public void run() {
                            checkExpiry(MainActivity.this);
                        }
                    };
                    Thread getExpiryThread;

                    getExpiryThread = new Thread(getExpiry);
                    getExpiryThread.start();
                    while(getExpiryThread.isAlive()){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    if(expired) {
                        Toast.makeText(this, "You are not allowed to open this file.\nThe Document is Expired.", Toast.LENGTH_SHORT).show();
                        mode=0;
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    try {
                        filepath = new File(storageDir + "/" + "data.tmp");
                        // The order is the same as in the other branches: a password from data.tmp
                        // first, otherwise a request to the server.
                        if (filepath.exists()) {
                            DataInputStream dis;
                            FileInputStream fstream;
                            try {
                                fstream = new FileInputStream(filepath);
                                dis = new DataInputStream(fstream);
                                try {
                                    passcode = decodeChars(dis.readLine());
                                } catch(Exception ex) {}
                                dis.close();
                                fstream.close();
                                String fm5_original = "c2c72a1161d214cd78323b4cff5d5d17";
                                String pwd_original = "123";
                                try {
                                    if (md5OfFile(new File(updfPath)).toLowerCase().trim().equals(fm5_original) && passcode.equals(pwd_original)) {
                                        Toast.makeText(this, "Opening the file on this device is not allowed.", Toast.LENGTH_SHORT).show();
                                        mode = 0;
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        return;
                                    }
                                }catch(Exception ex){}
                                showPdf(new File(storageDir + "/" + "protected.tmp"));
                                return;
                            } catch (Exception e) {
                                Log.println(Log.ERROR, "WDERROR", "exp: " + e.getMessage());
                            }
                        }
                        else{
                            File filepathServer = new File(storageDir + "/" + "server.tmp");
                            if (filepathServer.exists()) {
                                DataInputStream dis;
                                FileInputStream fstream;
                                try {
                                    fstream = new FileInputStream(filepathServer);
                                    dis = new DataInputStream(fstream);
                                    serverUrl = decodeChars(dis.readLine());
                                    dis.close();
                                    fstream.close();
                                } catch (Exception e) {
                                    Log.println(Log.ERROR, "WDERROR", "server: " + e.getMessage());
                                }
                            }

                            Runnable requestAccess = new Runnable() {
                                public void run() {
                                    requestFileAccess(storageDir + "/" + "pwdwd86.updft", tamperchecksum);
                                }
                            };
                            Thread requestAccessThread;

                            requestAccessThread = new Thread(requestAccess);
                            requestAccessThread.start();
                            while(requestAccessThread.isAlive()){
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }

                            if(passcode == "") {
                                Toast.makeText(this, "Opening the file on this device is not allowed.", Toast.LENGTH_SHORT).show();
                                mode=0;
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Also reached after a data.tmp read that threw.
                    showPdf(new File(storageDir + "/" + "protected.tmp"));

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        // mode is still 0 when a protected branch has already opened or refused the file, or when
        // no suffix matched. Only a marker-free PDF gets past this check.
        if(mode ==0) {
            return;
        }
        // Reset so the next open starts with no pending plain display.
        mode=0;

        ViewGroup parent = (ViewGroup) pdfView.getParent();
        parent.removeView(pdfView);

        pdfView = null;

        pdfView = new PDFView(this, null);

        pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        parent.addView(pdfView);

        // The plain PDF loads straight from the uri with an empty password, through the
        // configurator's chained methods rather than the fields that showPdf sets.
        PDFView.Configurator configurator = pdfView.fromUri(uri);
        configurator.defaultPage(startPage);
        configurator.onPageChange(this);
        configurator.enableAnnotationRendering(true);
        configurator.onLoad(this);
        configurator.password("");
        configurator.scrollHandle(new DefaultScrollHandle(this));
        configurator.spacing(10);
        configurator.onPageError(this);
        configurator.load();

    }

    /**
     * Sets activity.expired by comparing the expiry time in exp.tmp with a time returned by the
     * server. Without exp.tmp the document is marked expired. With it, an expiry later than the
     * server time clears expired, and any other outcome sets it. A non-200 reply or a network
     * IOException returns with expired unchanged.
     */
    public static void checkExpiry(MainActivity activity) {
        Boolean ex = true;
        Date dateNow = new Date(System.currentTimeMillis());
        try {
            File filepath = new File(activity.storageDir + "/" + "exp.tmp");
            if (filepath.exists()) {
                // exp defaults to the device's current time, so an unreadable or unparseable
                // expiry passes only when the server's time is earlier than this device's clock.
                Date exp = dateNow;
                DataInputStream dis;
                FileInputStream fstream;
                try {
                    fstream = new FileInputStream(filepath);
                    dis = new DataInputStream(fstream);
                    SimpleDateFormat sdf =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
                    try {
                        exp = sdf.parse(activity.decodeChars(dis.readLine()));
                    } catch (Exception e) {
                        exp = dateNow;
                    }
                    dis.close();
                    fstream.close();
                } catch (Exception e) {
                    Log.println(Log.ERROR, "WDERROR", "exp: " + e.getMessage());
                }

                // server.tmp supplies the base URL, and /tm.php is appended to it.
                filepath = new File(activity.storageDir + "/" + "server.tmp");
                if (filepath.exists()) {
                    try {
                        fstream = new FileInputStream(filepath);
                        dis = new DataInputStream(fstream);
                        activity.serverUrl = activity.decodeChars(dis.readLine());
                        dis.close();
                        fstream.close();
                    } catch (Exception e) {
                        Log.println(Log.ERROR, "WDERROR", "server: " + e.getMessage());
                    }
                }
                // The token is the local time formatted as digits, parsed as a long and multiplied
                // by 3, which fits easily in a long. This pattern has a single M, so a month below
                // 10 gives one digit, unlike the yyyyMMddHHmmss pattern in requestFileAccess.
                long token = (Long.valueOf(new SimpleDateFormat("yyyyMddHHmmss").format(dateNow)) * 3);
                URL urlPath = new URL(activity.serverUrl + "/tm.php");
                HttpURLConnection urlConnection = (HttpURLConnection) urlPath.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setConnectTimeout(10000); //milliseconds
                urlConnection.setReadTimeout(10000); //milliseconds
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.connect();
                DataOutputStream wr;
                wr = new DataOutputStream(urlConnection.getOutputStream());
                // The form body carries action=gettime and the token. The reply body is a
                // timestamp encoded for decodeChars.
                wr.writeBytes("action=gettime&token=" + String.valueOf(token) + "&v=vv&n=1");
                wr.flush();
                wr.close();
                int status = urlConnection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.d("TAGPOST", "failed");
                    return;
                }
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                StringBuffer stringBuffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                inputStream.close();
                bufferedReader.close();
                urlConnection.disconnect();
                if(stringBuffer.toString().trim() == "") return;
                // The decoded reply is parsed with the same yyyy-MM-dd HH:mm:ss pattern as
                // exp.tmp. If parsing fails, dt stays at the device's current time.
                String result = (stringBuffer.toString().trim() != "" ? activity.decodeChars(stringBuffer.toString()) : "");
                response = result;
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt = new Date(System.currentTimeMillis());
                try {
                    dt = sdfNow.parse(result);
                } catch (Exception e) {
                    Log.println(Log.ERROR, "WDERROR", "Date: " + e.getMessage());
                }
                System.out.println("reader:" + "exp:" + exp.toString());
                System.out.println("reader:" + "date:" + dt.toString());
                // Only a strictly later expiry passes. An expiry one hour after the server time
                // clears expired; an expiry equal to the server time falls through and marks the
                // document expired.
                if (exp.getTime() > dt.getTime()) {
                    activity.expired = false;
                    return;
                }
            }
            // ex is always true here, so every path that reaches this line sets expired.
            activity.expired = ex;
        } catch (MalformedURLException e) {
            Log.println(Log.ERROR, "WDERROR", "MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            Log.println(Log.ERROR, "WDERROR", "IOException: " + e.getMessage());
        }
    }

    /**
     * serverUrl comes from server.tmp and is the base for both tm.php and getthefile.php. expired
     * is written by checkExpiry on its worker thread and read by openUri after that thread has
     * ended.
     */
    public String serverUrl = "";
    public Boolean expired = false;

    /**
     * Asks the server for the document password. It posts the file hash with the tamper value, a
     * time token and three device fingerprints. On a PWDWD86: reply it stores the rest, with
     * whitespace removed, in passcode. Any other reply, a non-200 status or a network error leaves
     * passcode unchanged, and an Error reply is shown as a toast.
     */
    public final void requestFileAccess(String zipPath, String tamperchecksum) {

        Date dateNow = new Date(System.currentTimeMillis());

        // fh is the 32-digit MD5 of zipPath followed directly by the tamper value.
        String fileHash = md5OfFile(new File(zipPath));

        fileHash += tamperchecksum;

        long token;
        String urlPath="";
        try {
            // The token is built as in checkExpiry, but the pattern here has two-digit months.
            token = (Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").format(dateNow)) * 3);
            urlPath = serverUrl + "/getthefile.php";

            Log.println(Log.ERROR, "WDERROR", "NETMSG: urlPath");

            // installId and deviceId are loaded or created again, the same way pickFile does, so
            // the request has them even if pickFile never ran.
            File filepath = new File(storageDir + "/" + "id.dat");
            DataInputStream dis;
            FileInputStream fstream;
            if (filepath.exists()) {
                try {
                    fstream = new FileInputStream(filepath);
                    dis = new DataInputStream(fstream);
                    installId = dis.readLine();
                    installId = installId.trim();
                    Log.println(Log.ERROR, "WDERROR", "111: " + installId);
                    dis.close();
                    fstream.close();
                }catch(Exception e){
                }
            }
            else {
                try {
                    installId = UUID.randomUUID().toString();
                    FileOutputStream fos = new FileOutputStream(filepath);
                    fos.write(installId.getBytes());
                    fos.flush();
                    fos.close();
                    fstream = new FileInputStream(filepath);
                    dis = new DataInputStream(fstream);
                    installId = dis.readLine();
                    installId = installId.trim();
                    Log.println(Log.ERROR, "WDERROR", "222: " + installId);
                    dis.close();
                    fstream.close();
                }catch(Exception e){
                    Log.println(Log.ERROR, "WDERROR", "SDError: " + e.getMessage());
                }
            }

            InputStream inputStream;
            InputStreamReader inputreader;

            try {
                inputStream = getApplicationContext().openFileInput("id.dat");
                inputreader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                try (BufferedReader reader = new BufferedReader(inputreader)) {
                    deviceId = reader.readLine();
                    deviceId = deviceId.trim();
                    Log.println(Log.ERROR, "WDERROR", "333: " + deviceId);
                } catch (IOException e) {
                    Log.println(Log.ERROR, "WDERROR", "IOError1: " + e.getMessage());
                }
                inputStream.close();
            }catch(Exception e){
                // no readable id yet: create a new one and read it back
                try {
                    deviceId = UUID.randomUUID().toString();
                    try (FileOutputStream fos = getApplicationContext().openFileOutput("id.dat", Context.MODE_PRIVATE)) {
                        fos.write(deviceId.getBytes());
                    }
                    inputStream = getApplicationContext().openFileInput("id.dat");
                    inputreader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                    try (BufferedReader reader = new BufferedReader(inputreader)) {
                        deviceId = reader.readLine();
                        deviceId = deviceId.trim();
                        Log.println(Log.ERROR, "WDERROR", "444: " + deviceId);
                    } catch (IOException e2) {
                    }
                    inputStream.close();
                } catch (Exception e1) {
                }
            }

            // ANDROID_ID is read through Settings.System, using the key name defined in
            // Settings.Secure.
            String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // device joins the hashes of ANDROID_ID and the wlan0 MAC, olddevice joins ANDROID_ID
            // with installId, and newDeviceId hashes deviceId alone. Each md5Hex result is 32 hex
            // digits, so a joined value has 64. A null input makes md5Hex return null, which
            // concatenation writes as the text null.
            String device = md5Hex(androidId) + md5Hex(getWlanMac());

            String olddevice = md5Hex(androidId) + md5Hex(installId);

            String newDeviceId = md5Hex(deviceId);

            URL url = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(10000); //milliseconds
            urlConnection.setReadTimeout(10000); //milliseconds
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            // Parameter names map as follows: device carries newDeviceId, olddevice carries
            // device, and olddevice1 carries olddevice.
            wr.writeBytes("action=getthefile&token=" + String.valueOf(token)+ "&fh=" + fileHash + "&device=" + newDeviceId + "&olddevice=" + device + "&olddevice1=" + olddevice + "&v=vv&n=1");
            Log.println(Log.ERROR, "WDERROR", "NETMSGPOST: action=getthefile&token=" + String.valueOf(token)+ "&fh=" + fileHash + "&device=" + newDeviceId + "&olddevice=" + device + "&olddevice1=" + olddevice + "&v=vv&n=1");
            wr.flush();
            wr.close();
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
                String line = "";
                StringBuffer stringBuffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                responseStream.close();
                bufferedReader.close();
                urlConnection.disconnect();
                if(stringBuffer.toString().trim() == "");
                else {
                    String result = (stringBuffer.toString().trim() != "" ? stringBuffer.toString() : "");
                    response = result;
                    // the response may carry the document password, keep it out of the log
                    Log.println(Log.ERROR, "WDERROR", "NETMSG: " + (result.contains("PWDWD86:") ? "PWDWD86:***" : result));
                    // The checks run in order. A reply containing both NewDevice and PWDWD86: is
                    // treated as NewDevice, and one containing both Error and PWDWD86: as an
                    // error; neither stores a password.
                    if(result.trim().contains("NewDevice")) {
                        return;
                    }
                    else if(result.trim().contains("Error")) {
                        // this runs on a worker thread, toasts need the UI thread
                        runOnUiThread(() -> Toast.makeText(this, result, Toast.LENGTH_SHORT).show());
                        return;
                    }
                    else if(result.trim().contains("PWDWD86:")) {
                        // Every occurrence of PWDWD86: is removed, not only the prefix, and then
                        // all whitespace: the reply PWDWD86: ab c gives the password abc.
                        String tempVal = result.trim();
                        tempVal = tempVal.replace("PWDWD86:","");
                        passcode = tempVal;
                        passcode = stripWhitespace(passcode);
                        return;
                    }
                    else{
                        return;
                    }
                }
            } else {
                Log.d("TAGPOST", "failed");
            }
        } catch (MalformedURLException e) {
            Log.println(Log.ERROR, "WDERROR", "MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            Log.println(Log.ERROR, "WDERROR", "IOException: " + e.getMessage());
        }
    }

    /**
     * Removes every whitespace character. The \s* alternative matches runs of whitespace, and also
     * the empty string between characters, which replaceAll replaces with nothing. A null input
     * gives an empty string. U+FEFF is not matched by \s, so it is removed separately; otherwise a
     * value read with a leading byte order mark would keep it.
     */
    public static String stripWhitespace(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\t|\r|\n|\\s*");  // 空白的匹配模式
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        // strip the byte order mark
        dest = dest.replace("\uFEFF","");
        return dest;
    }

    /**
     * Returns the hardware address of the interface named wlan0 as uppercase hex pairs joined by
     * colons: bytes 0x0A 0x1B 0xFF give 0A:1B:FF. It returns null when no such interface exists,
     * when the interface reports no address, or when listing interfaces throws.
     */
    public static String getWlanMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    // Drops the trailing colon left by the per-byte format.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hashes the bytes of src, in the default charset, with MD5 and returns 32 lowercase hex
     * digits. Negative bytes are shifted into 0..255 and values below 16 are padded: -1 gives ff
     * and 5 gives 05. Any exception, including a null src, makes it return null.
     */
    public static String md5Hex (String src) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] b = md5.digest(src.getBytes());
            StringBuffer buf = new StringBuffer();
            for(int offset=0; offset<b.length; offset++) {
                int i = b[offset];
                if(i<0) i+= 256;
                if(i<16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
