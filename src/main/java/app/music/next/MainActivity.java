/*
 * Hosts the app's HTML interface in a WebView served from a fixed asset origin and links it to the
 * native side: a JavaScript bridge passes page messages to the app's engine, and deliver sends
 * JSON back once the page has reported ready. It launches system pickers for audio files, folders,
 * export targets and a QR scanner, and onActivityResult routes their results by request code.
 * Picked files and folders are walked on the app's io executor, and each audio document becomes a
 * JSON track record handed to the engine in one batch. Window insets, theme colours and an
 * optional banner ad are arranged around the WebView in one vertical layout.
 */
package app.music.next;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;

public final class MainActivity extends ComponentActivity {
  MusicApp app;
  static final String ORIGIN="https://appassets.androidplatform.net/";
  WebView web;
  LinearLayout root;
  BannerAdView ad;
  /**
   * Starting empty means a first showAd call with an empty id returns at once, without touching
   * the ads SDK.
   */
  String adId="";
  /**
   * Set only by the page's "ready" message; until then deliver drops everything.
   */
  boolean ready;
  /**
   * Source URI waiting for the create-document picker; it is saved in instance state so it
   * survives recreation of the activity before the result arrives.
   */
  String exportSource;

  @Override protected void onCreate(Bundle bundle){
    super.onCreate(bundle);setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Other components reach the activity through app.activity; onDestroy clears it only if it
    // still points here.
    app=(MusicApp)getApplication();app.activity=this;
    root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xFF141820);
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);
    // Height 0 with weight 1, so the WebView fills all space left above the banner.
    web=new WebView(this);root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));setContentView(root);
    WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
    // The decor no longer fits system windows, so root pads itself by bar, keyboard and cutout
    // insets, and consumes them so children do not apply them again.
    ViewCompat.setOnApplyWindowInsetsListener(root,(v,insets)->{int mask=WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.ime()|WindowInsetsCompat.Type.displayCutout();Insets i=insets.getInsets(mask);v.setPadding(i.left,i.top,i.right,i.bottom);return WindowInsetsCompat.CONSUMED;});
    // File and content access stay off; page assets reach the WebView only through
    // shouldInterceptRequest.
    WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setDomStorageEnabled(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);applyTheme(app.dark());
    web.addJavascriptInterface(new Bridge(),"Native");
    web.setWebViewClient(new WebViewClient(){
      // Returning true blocks every navigation, so the page can never leave index.html.
      @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
        String url=request.getUrl().toString();
        if(url.startsWith(ORIGIN)){
          String path=url.substring(ORIGIN.length());
          // Cover requests resolve through DeviceArtwork.file; when no file is found the response
          // has a null stream, giving an empty body.
          if(path.startsWith("device-cover/")){
            File art=DeviceArtwork.file(MainActivity.this,path);
            if(art!=null)try{return new WebResourceResponse("image/jpeg",null,new FileInputStream(art));}catch(IOException ignored){}
            return new WebResourceResponse("text/plain","utf-8",null);
          }
          // Only these exact names are served. The type is picked by suffix, with html as the
          // default: "app.js" gives application/javascript and "index.html" gives text/html. Other
          // origin paths fall through to the empty response.
          if(path.matches("index\\.html|app\\.js|icons\\.js|ui\\.css|onest\\.ttf|mark\\.svg")){
            try{String type=path.endsWith(".js")?"application/javascript":path.endsWith(".css")?"text/css":path.endsWith(".ttf")?"font/ttf":path.endsWith(".svg")?"image/svg+xml":"text/html";return new WebResourceResponse(type,"UTF-8",getAssets().open(path));}catch(IOException ignored){}
          }
        }else if(!request.isForMainFrame()&&J.https(url))return null;
        // Null above lets the WebView load non-main-frame requests for which J.https is true;
        // every other request, including a failed asset open, gets an empty body.
        return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
      }
    });
    getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){
      // When the page has no goBack or returns anything but true, the task moves to the background
      // instead of finishing.
      @Override public void handleOnBackPressed(){web.evaluateJavascript("window.goBack ? goBack() : false",v->{if(!"true".equals(v))moveTaskToBack(true);});}
    });
    web.loadUrl(ORIGIN+"index.html");
    if(bundle!=null)exportSource=bundle.getString("export");
    showAd(app.unit);
  }
  void askPlaybackNotifications(){
    // Only on API 33+ and only once: the "asked" flag in activity preferences is written before
    // the request, so a denial is never prompted again.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED&&!getPreferences(MODE_PRIVATE).getBoolean("asked",false)){getPreferences(MODE_PRIVATE).edit().putBoolean("asked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},91);}
  }
  @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("export",exportSource);}

  /**
   * The JSON is spliced in as a JavaScript expression, so the caller must pass valid JSON; calls
   * before ready are lost.
   */
  void deliver(String json){if(ready)web.evaluateJavascript("window.onNative("+json+")",null);}
  void applyTheme(boolean dark){
    int sheet=dark?0xFF15171A:0xFFFFFFFF;root.setBackgroundColor(sheet);web.setBackgroundColor(sheet);
    Window w=getWindow();w.setStatusBarColor(sheet);w.setNavigationBarColor(sheet);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)w.setNavigationBarContrastEnforced(false);
    WindowInsetsControllerCompat c=WindowCompat.getInsetsController(w,root);c.setAppearanceLightStatusBars(!dark);c.setAppearanceLightNavigationBars(!dark);
  }
  void showAd(String id){
    // A repeated id is a no-op; otherwise the old banner is removed and destroyed before anything
    // else.
    if(id.equals(adId))return;adId=id;
    if(ad!=null){root.removeView(ad);ad.destroy();ad=null;}
    // Ids failing the pattern, including empty ones, leave no banner and set consent to false.
    if(!id.matches("[A-Za-z0-9_-]{3,100}")){com.yandex.mobile.ads.common.YandexAds.setUserConsent(false);return;}
    com.yandex.mobile.ads.common.YandexAds.setLocationTracking(false);com.yandex.mobile.ads.common.YandexAds.setAppAdAnalyticsReporting(false);com.yandex.mobile.ads.common.YandexAds.setUserConsent(true);
    // Initialization finishes later, so the callback checks that the activity still lives and no
    // newer id replaced this one. Width is in dp: 1080 px at density 2.75 gives 392.
    com.yandex.mobile.ads.common.YandexAds.initialize(this,()->runOnUiThread(()->{if(isDestroyed()||!adId.equals(id))return;ad=new BannerAdView(this);int width=(int)(getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density);ad.setAdSize(BannerAdSize.sticky(this,width));root.addView(ad,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));ad.loadAd(new AdRequest.Builder(id).build());}));
  }

  void pick(String scope){
    if("rescan".equals(scope)){
      // Persisted read grants on tree URIs with exactly two path segments are kept as scan roots.
      // Grants are already persisted, so importSongs is called with grant false.
      List<Uri> roots=new ArrayList<>();for(UriPermission p:getContentResolver().getPersistedUriPermissions()){Uri u=p.getUri();if(p.isReadPermission()&&DocumentsContract.isTreeUri(u)&&u.getPathSegments().size()==2)roots.add(u);} 
      if(roots.isEmpty()){app.warn("Сначала выбери папку с музыкой.");return;}
      app.warn("Ищу песни в выбранных папках…");importSongs(roots,true,false);return;
    }
    // Request codes: 10 for files, 11 for a folder, 12 for export, 13 for the scanner.
    boolean folder="folder".equals(scope);Intent intent=new Intent(folder?Intent.ACTION_OPEN_DOCUMENT_TREE:Intent.ACTION_OPEN_DOCUMENT);
    if(!folder)intent.addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try{startActivityForResult(intent,folder?11:10);}catch(Exception e){app.warn("На устройстве нет выбора файлов.");}
  }

  void export(String sourceUri,String title){
    // Example: a URI ending "song.mp3" with title "A/B" gives "A_B.mp3". An empty or odd extension
    // becomes "audio".
    exportSource=sourceUri;String extension=android.webkit.MimeTypeMap.getFileExtensionFromUrl(sourceUri);if(!extension.matches("[a-zA-Z0-9]{2,5}"))extension="audio";
    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*").putExtra(Intent.EXTRA_TITLE,title.replace('/','_')+"."+extension),12);
  }

  // ── QR scanner ─────────────────────────────────────────────────────────────
  private static final int SCANNER=13;
  /**
   * At most one scan is pending; its future is completed exactly once, by closeScanner, by the
   * result or by a failed launch.
   */
  private CompletableFuture<String> scanning;

  void openScanner(CompletableFuture<String> result){
    if(result.isDone())return;

    // An earlier pending scan is completed with an empty string and its activity finished before
    // the new one starts.
    if(scanning!=null)closeScanner(scanning);
    scanning=result;
    try{
      startActivityForResult(new Intent(this,ScanActivity.class),SCANNER);
    }catch(RuntimeException e){
      scanning=null;
      result.completeExceptionally(e);
    }
  }

  void closeScanner(CompletableFuture<String> result){
    // Stale futures are ignored, so only the current scan can be closed.
    if(scanning==null||result!=scanning)return;

    scanning=null;
    result.complete("");
    finishActivity(SCANNER);
  }

  @Override protected void onActivityResult(int code,int result,Intent data){
    super.onActivityResult(code,result,data);
    // Checked first so a pending scan completes even on cancel; cancel or missing data yields "".
    if(code==SCANNER){
      CompletableFuture<String> pending=scanning;
      scanning=null;
      if(pending!=null)pending.complete(result==RESULT_OK&&data!=null?data.getStringExtra("qr"):"");
      return;
    }

    if(result!=RESULT_OK||data==null)return;
    if(code==12){
      // exportSource is captured before the task is queued. The copy runs on the io executor in 64
      // KiB chunks, and any failure gives one warning.
      Uri target=data.getData();String source=exportSource;app.io.execute(()->{
        try(InputStream input=getContentResolver().openInputStream(Uri.parse(source));OutputStream output=getContentResolver().openOutputStream(target)){byte[] buffer=new byte[1<<16];int read;while((read=input.read(buffer))!=-1)output.write(buffer,0,read);app.warn("Файл сохранён");}catch(Exception e){app.warn("Не удалось сохранить файл.");}
      });return;
    }
    if(code!=10&&code!=11)return;
    // Multiple selections arrive as ClipData and single ones as getData.
    List<Uri> roots=new ArrayList<>();ClipData clip=data.getClipData();if(clip!=null)for(int i=0;i<clip.getItemCount();i++)roots.add(clip.getItemAt(i).getUri());else if(data.getData()!=null)roots.add(data.getData());
    importSongs(roots,code==11,true);
  }
  void importSongs(List<Uri> roots,boolean folder,boolean grant){
    // A failing root marks denied, but the other roots are still scanned; when every root failed
    // and nothing was found, the engine receives nothing.
    app.io.execute(()->{
      JSONArray tracks=new JSONArray();boolean denied=false;
      for(Uri root:roots)try{
        if(grant)getContentResolver().takePersistableUriPermission(root,Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(folder)scan(root,DocumentsContract.getTreeDocumentId(root),tracks,new HashSet<>(),"");else addFile(root,tracks,"");
      }catch(Exception e){denied=true;}
      if(tracks.length()>0||!denied)app.engine.imported(tracks);
      if(denied)app.warn("Проверь доступ к выбранной папке или файлам.");
    });
  }
  void scan(Uri tree,String parent,JSONArray out,Set<String> seen,String folder){
    // Document ids already visited are skipped, which stops cycles in the tree walk.
    if(!seen.add(parent))return;
    // Only the top call passes "", so the root's display name is looked up once. A subfolder
    // "Rock" under root "Music" then gets "Music/Rock".
    if(folder.isEmpty())try(Cursor cursor=getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(tree,parent),new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst()&&cursor.getString(0)!=null)folder=cursor.getString(0);}catch(Exception ignored){}
    Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(tree,parent);String[] cols={DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_MIME_TYPE,DocumentsContract.Document.COLUMN_DISPLAY_NAME};
    try(Cursor cursor=getContentResolver().query(children,cols,null,null,null)){while(cursor!=null&&cursor.moveToNext()){
      String id=cursor.getString(0),mime=cursor.getString(1),name=cursor.getString(2);
      if(DocumentsContract.Document.MIME_TYPE_DIR.equals(mime))scan(tree,id,out,seen,folder.isEmpty()?name:folder+"/"+name);
      else if(mime!=null&&mime.startsWith("audio/")||name!=null&&name.matches("(?i).*\\.(mp3|m4a|flac|ogg|opus|aac|wav)"))addFile(DocumentsContract.buildDocumentUriUsingTree(tree,id),out,folder);
    }}
  }
  void addFile(Uri uri,JSONArray out,String folder){
    // Defaults stay when the queries below fail.
    String title="Аудиозапись",artist="Неизвестный исполнитель",album="",documentId="",document="",parentName="";
    // Fallback folder name: last segment of the parent path in the document id
    if(DocumentsContract.isDocumentUri(this,uri)){documentId=DocumentsContract.getDocumentId(uri);document=uri.getAuthority()+"/"+documentId;int slash=documentId.lastIndexOf('/');if(slash>0){String parentPath=documentId.substring(0,slash);parentName=parentPath.substring(Math.max(parentPath.lastIndexOf('/'),parentPath.lastIndexOf(':'))+1);}}
    try(Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst())title=cursor.getString(0);}catch(Exception ignored){}
    // The duration is parsed last, so a missing duration throws after the other tags are kept,
    // leaving ms at 0; a failing setDataSource skips every tag. The retriever is always released.
    long ms=0;String artwork="";MediaMetadataRetriever metadata=new MediaMetadataRetriever();try{metadata.setDataSource(this,uri);String value=metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),artistValue=metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);if(value!=null&&!value.isEmpty())title=value;if(artistValue!=null&&!artistValue.isEmpty())artist=artistValue;artwork=DeviceArtwork.readCover(this,metadata);value=metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);if(value!=null)album=value.trim();ms=Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));}catch(Exception ignored){}finally{try{metadata.release();}catch(Exception ignored){}}
    // The scan path wins; single picks fall back to parentName. Example: id
    // "primary:Music/Rock/a.mp3" gives "Rock", and "primary:a.mp3" gives "".
    folder=folder!=null&&!folder.isEmpty()?folder:parentName;
    out.put(J.obj("uri",uri.toString(),"title",title,"artist",artist,"album",album,"folder",folder,"document",document,"art",artwork,"ms",ms));
  }

  @Override protected void onDestroy(){
    // Completes any pending scan with "" so its caller is not left waiting.
    closeScanner(scanning);
    // ready is cleared first so deliver stops before the WebView is destroyed.
    ready=false;if(app.activity==this)app.activity=null;if(ad!=null)ad.destroy();web.removeJavascriptInterface("Native");web.destroy();super.onDestroy();
  }
  public final class Bridge{
    /**
     * Work moves to app.ui, and messages count only while the origin's index.html is loaded.
     * "ready" starts the engine, or shows app.failure when there is no engine.
     */
    @JavascriptInterface public void post(String message){app.ui.post(()->{
      if(!(ORIGIN+"index.html").equals(web.getUrl()))return;
      if("ready".equals(message)){ready=true;if(app.engine!=null)app.engine.ready();else if(!app.failure.isEmpty())app.warn(app.failure);}
      else if(app.engine!=null)app.engine.receive(message);
    });}
  }
}
