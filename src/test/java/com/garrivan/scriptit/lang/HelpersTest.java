/*
 * Runs short scripts through JsEval that reach the app's helper classes under Packages, and checks
 * what they print to App.Console. run() puts aliases S and R in front of each script, so scripts
 * name classes as S.lang.JsUrl or S.utilities.Ftp. Network helpers are tested against local
 * loopback servers (the JDK HttpServer and MockFtpServer's FakeFtpServer), which are stopped in
 * finally blocks. Helpers that finish on another thread are awaited with poll on a console
 * condition. UI helpers are driven with eval.evaluate plus an idle of the main looper. Every test
 * also checks that StartTest.errors() is empty.
 */
package com.garrivan.scriptit.lang;

import static com.garrivan.scriptit.StartTest.errors;
import static com.garrivan.scriptit.StartTest.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** The helper classes that scripts reach through Packages, each driven by a script that JsEval runs. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /** Runs the script as a tab's Run does; one that defines onCreate(bundle) stays open. */
    private static JsEval run(String script) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JsEval.class)
                .putExtra("Code", "var S = Packages.com.garrivan.scriptit, R = S.R;\n" + script)
                .putExtra("Alias", "helpers.js");
        JsEval eval = Robolectric.buildActivity(JsEval.class, intent).setup().get();
        // Draining the main looper lets posted work, such as list layout or queued callbacks, run
        // before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
        return eval;
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for a free port; the socket closes on return, so a connect to that
        // port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void urlWritesReadsAndFindsFilesUnderEachLocalScheme() throws Exception {
        String root = FileUtils.getRootDirectory();
        new File(root, "Tmp").mkdirs();
        // A bare name is read from external storage, which need not hold the ScriptIt folder.
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        Files.write(new File(external, "bare-in.txt").toPath(), "bare".getBytes(StandardCharsets.UTF_8));
        // Array(20001).join gives 20000 'é' characters, which is 40000 bytes in UTF-8 and is
        // checked below.
        run("var U = S.lang.JsUrl, root = S.utilities.FileUtils.getRootDirectory();\n"
                + "var big = new Array(20001).join('\\u00e9');\n"
                + "U.writeString('file://' + root + '/f.txt', 'file');\n"
                + "U.writeString('scriptit://s.txt', 'scriptit');\n"
                + "U.writeString('tmp://t.txt', big);\n"
                + "U.writeString('bare.txt', 'bare');\n"
                + "print(U.readString('scriptit://f.txt'), U.readString('file://' + root + '/s.txt'),"
                + " U.readString('bare-in.txt'), U.readString('tmp://t.txt') == big);\n"
                + "print(U.exists('file://' + root + '/s.txt'), U.exists('scriptit://Tmp/t.txt'),"
                + " U.exists('tmp://t.txt'), U.exists('tmp://none.txt'), U.exists('ScriptIt/f.txt'));\n");
        assertEquals("", errors());
        assertEquals("file scriptit bare true\ntrue true true false false\n", App.Console.get());
        assertEquals("file", new String(Files.readAllBytes(new File(root, "f.txt").toPath()), StandardCharsets.UTF_8));
        // 20000 characters of two UTF-8 bytes each give 40000, which proves writeString writes
        // UTF-8 and not a single-byte charset.
        assertEquals(40000, new File(root, "Tmp/t.txt").length());
        // A bare name is no target for writeString.
        assertFalse(new File(external, "bare.txt").exists());
    }

    @Test
    public void urlReadsHttpAndHandsAsyncResultsToTheScript() throws Exception {
        // Binding to port 0 on loopback gives a free local port; the backlog of 0 leaves the
        // system default in place.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "h\u00e9llo".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/hello");
            // A length of -1 sends the 404 with no body, and HttpURLConnection reports it as a
            // FileNotFoundException.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // asyncReadString returns null at once, and its callback later gets a status of OK or
            // ERROR along with the data or the exception.
            run("var U = S.lang.JsUrl, base = '" + base + "';\n"
                    + "print(U.readString(base + 'hello'));\n"
                    + "function show(status, data) { print(status, data); }\n"
                    + "print(U.asyncReadString(base + 'hello', show));\n"
                    + "U.asyncReadString(base + 'missing', show);\n");
            // The expected order has the OK callback line before the ERROR line, so waiting for
            // ERROR is enough for both.
            poll(() -> App.Console.get().contains("ERROR"));
            assertEquals("h\u00e9llo\nnull\nOK h\u00e9llo\n"
                    + "ERROR java.io.FileNotFoundException: " + base + "missing\n", App.Console.get());
            assertEquals("", errors());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ftpWorksItsServerFromAScriptAndARefusedConnectGivesFalse() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        // Control port 0 makes the server pick a free port, read back later with
        // getServerControlPort.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "pw", "/home"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/home/docs"));
        fs.add(new FileEntry("/home/a.txt", "remote"));
        server.setFileSystem(fs);
        server.start();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        // up.txt in the app's files directory is the local source whose content "local" must
        // arrive on the server.
        Files.write(new File(files, "up.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        try {
            // The script's connect must not run before the server reports it has started.
            poll(server::isStarted);
            run("var ftp = new S.utilities.Ftp(), port = " + server.getServerControlPort() + ";\n"
                    + "print(ftp.connect('127.0.0.1', 'user', 'pw', port), ftp.getCurrentWorkingDirectory());\n"
                    + "print(ftp.listfiles('.', true), ftp.listfiles('/home', false));\n"
                    + "print(ftp.makeDirectory('new'), ftp.upload('up.txt', 'up.txt', '/home/new', Activity));\n"
                    + "print(ftp.changeDirectory('new'), ftp.getCurrentWorkingDirectory(), ftp.changeDirectory('/home'));\n"
                    + "print(ftp.renameFile('a.txt', 'b.txt'), ftp.download('b.txt', Activity.getFilesDir() + '/down.txt'));\n"
                    + "print(ftp.removeFile('b.txt'), ftp.removeDirectory('docs'), ftp.listfiles('', false));\n"
                    + "print(ftp.disconnect(), new S.utilities.Ftp().connect('127.0.0.1', 'user', 'pw', "
                    + freePort() + "));\n");
            assertEquals("", errors());
            // The listings show listfiles(dir, true) gives files only, while false adds folders as
            // <name>; the last false is the refused connect to freePort.
            assertEquals("true /home\n[a.txt] [a.txt, <docs>]\ntrue true\ntrue /home/new true\n"
                    + "true true\ntrue true [<new>]\ntrue false\n", App.Console.get());
            // The file entry is read back from the fake file system to prove the upload wrote its
            // bytes.
            FileEntry uploaded = (FileEntry) fs.getEntry("/home/new/up.txt");
            assertEquals("local", new String(uploaded.createInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("remote", new String(Files.readAllBytes(new File(files, "down.txt").toPath()),
                    StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test
    public void adapterFillsEachRowLayoutThroughItsScriptHandler() {
        JsEval eval = run("var list;\n"
                + "function onCreate(bundle) {\n"
                + "  Activity.setContentView(R.layout.listview1); list = Activity.findViewById(R.id.lv);\n"
                + "}\n"
                + "function show(layout) {\n"
                + "  var items = new java.util.ArrayList(); items.add('one'); items.add('two');\n"
                + "  var adapter = new S.lang.JsAdapter(Activity, layout, items);\n"
                + "  adapter.setAdapterViewHandler(function (holder, position) {\n"
                + "    holder.get(holder.containsKey('txtHeader') ? 'txtHeader' : 'txtText').setText(items.get(position));\n"
                + "    var image = holder.get('ivLogo') || holder.get('ivImage');\n"
                + "    if (image) image.setImageResource(R.drawable.document);\n"
                + "  });\n"
                + "  list.setAdapter(adapter);\n"
                + "}\n");
        // Each row holds a row layout, the id of its text view and the id of its image view, where
        // 0 means the layout has no image.
        int[][] layouts = {{R.layout.file_list, R.id.tv_title, R.id.iv_icon},
            {R.layout.list_item_image_header, R.id.tv_header, R.id.iv_image}, {R.layout.list_item_monospace, R.id.tvItem, 0}};
        ListView list = eval.findViewById(R.id.lv);
        for (int[] layout : layouts) {
            eval.evaluate("show(" + layout[0] + ");");
            // Idling for 100 ms gives the ListView time to lay out its rows after setAdapter.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(2, list.getChildCount());
            // Row 1 must show "two", proving the handler's position indexes the script's items.
            assertEquals("two", text(list.getChildAt(1), layout[1]));
            if (layout[2] != 0) {
                assertNotNull(((ImageView) list.getChildAt(1).findViewById(layout[2])).getDrawable());
            }
        }
        assertEquals("", errors());
    }

    @Test
    public void expandableAdapterFillsGroupsAndEitherChildLayout() {
        JsEval eval = run("function onCreate(bundle) {}\n"
                + "function show(child) {\n"
                + "  Activity.setContentView(R.layout.expandablelistview1);\n"
                + "  var view = Activity.findViewById(R.id.elv), T = S.lang.JsExpandableListAdapter;\n"
                + "  var groups = new java.util.ArrayList(), kids = new java.util.HashMap();\n"
                + "  var fruit = new java.util.ArrayList(); fruit.add('apple'); fruit.add('pear');\n"
                + "  groups.add('Fruit'); groups.add('Nuts'); kids.put('Fruit', fruit); kids.put('Nuts', new java.util.ArrayList());\n"
                + "  var adapter = new T(Activity, view, groups, kids, T.TYPE_GROUP_GRAY, child);\n"
                + "  adapter.setAdapterGroupViewHandler(function (holder, group, expanded) {\n"
                + "    holder.get('txtHeader').setText(groups.get(group) + (expanded ? ' -' : ' +'));\n"
                + "  });\n"
                + "  adapter.setAdapterChildViewHandler(function (holder, group, position, last) {\n"
                + "    holder.get('txtHeader').setText(kids.get(groups.get(group)).get(position) + (last ? '.' : ''));\n"
                + "  });\n"
                + "  view.setAdapter(adapter); view.expandGroup(0);\n"
                + "}\n");
        // Each row holds a child layout and the left padding its rows are expected to get: 32 for
        // the indented layout, 8 for the monospace one.
        int[][] children = {{R.layout.list_item_indented, 32}, {R.layout.list_item_monospace, 8}};
        for (int[] child : children) {
            eval.evaluate("show(" + child[0] + ");");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ExpandableListView view = eval.findViewById(R.id.elv);
            // Group 0 is expanded and so shows " -", the collapsed Nuts shows " +", and only the
            // last child, pear, gets the "." from the last flag.
            String[] rows = {"Fruit -", "apple", "pear.", "Nuts +"};
            assertEquals(rows.length, view.getChildCount());
            for (int i = 0; i < rows.length; i++) {
                assertEquals(rows[i], text(view.getChildAt(i), R.id.tvItem));
            }
            // Row 1 is the first child row, so its padding tells which child layout the adapter
            // inflated.
            assertEquals(child[1], view.getChildAt(1).getPaddingLeft());
        }
        assertEquals("", errors());
    }

    @Test
    public void asyncTaskRunsAllFourScriptHandlersInOrder() throws Exception {
        run("var task = new S.lang.JsAsyncTask();\n"
                + "task.setOnPreExecuteHandler(function () { print('pre'); });\n"
                + "task.setDoInBackgroundHandler(function (param) { task.publishProgress(50); return param + ' done'; });\n"
                + "task.setProgressUpdateHandler(function (progress) { print('progress', progress); });\n"
                + "task.setPostExecuteHandler(new S.lang.JsAsyncTask.AsyncPostExecute({\n"
                + "  onPostExecute: function (result) { print('post', result); } }));\n"
                + "task.execute('job');\n");
        // The post handler runs only after the background work, so the test waits for its output
        // before comparing.
        poll(() -> App.Console.get().contains("post"));
        assertEquals("pre\nprogress 50\npost job done\n", App.Console.get());
        assertEquals("", errors());
    }

    @Test
    public void broadcastReachesTheScriptHandler() {
        run("function onCreate(bundle) {\n"
                + "  var receiver = new S.lang.JsBroadcastReceiver();\n"
                + "  receiver.setOnReceiveHandler(function (context, intent) { print('got', intent.getStringExtra('msg')); });\n"
                + "  Activity.registerReceiver(receiver, new Packages.android.content.IntentFilter('helpers.PING'),\n"
                + "      Packages.android.content.Context.RECEIVER_NOT_EXPORTED);\n"
                + "}\n");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("helpers.PING").putExtra("msg", "hi")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Idling delivers the queued broadcast, so onReceive runs before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("got hi\n", App.Console.get());
        assertEquals("", errors());
    }

    @Test
    public void surfaceViewForwardsEachHolderCallbackToItsScriptListener() {
        JsEval eval = run("function onCreate(bundle) {\n"
                + "  var view = new S.lang.JsSurfaceView(Activity);\n"
                + "  view.setSurfaceCreatedListener(function (holder) { print('created'); })\n"
                + "      .setSurfaceChangedListener(function (holder, format, width, height) { print('changed', width, height); })\n"
                + "      .setSurfaceDestroyedListener(function (holder) { print('destroyed'); });\n"
                + "  Activity.setContentView(view);\n"
                + "}\n");
        JsSurfaceView view = (JsSurfaceView) ((ViewGroup) eval.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // JsSurfaceView registers itself as a holder callback; otherwise none of the script
        // listeners could be reached.
        assertTrue(holder.getCallbacks().contains(view));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The fake holder passes the 320x240 size on, and the script prints it as "changed 320
        // 240".
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertEquals("created\nchanged 320 240\ndestroyed\n", App.Console.get());
        assertEquals("", errors());
    }
}
