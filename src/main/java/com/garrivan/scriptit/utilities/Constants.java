/*
 * Groups the app's fixed values into nested static classes by area. These cover the log tag,
 * server port, millisecond durations, dialog padding and opacity, an editor size threshold,
 * activity request codes, URLs, folder and asset directory names, and an intent extra key. The
 * outer class has a private constructor and holds no state, so its values are reached only through
 * the nested classes.
 */
package com.garrivan.scriptit.utilities;

public final class Constants {

    private Constants() {

    }

    public static class Log {

        public static final String TAG = "scriptit";
    }

    public static class Server {

        public static final int PORT = 4042;
    }

    public static class Time {

		/**
		 * All durations here are in milliseconds.
		 */
		public static final int SECOND_IN_MS = 1000;
		public static final int TWO_SECONDS_IN_MS = 2000;
        public static final int HALF_SECOND_IN_MS = 500;
    }

    public static class Pad {
        
    	public static final int DLG_DEFAULT = 10;
	public static final int DLG_LEFT = 20;
    }

    public static class Notification {

		/**
		 * Reuses the server port value, 4042, as a notification id.
		 */
		public static final int JS_ERROR = Server.PORT;
    }

    public static class Dialog {

        public static final float OPACITY = 0.75f;
    }

    public static class Editor {

        /**
         * 30 * 1024 gives 30720.
         */
        public static final int SOFTINPUT_RESIZE_MAXFILESIZE = 30 * 1024;
    }

    public static class RequestCode {

        /**
         * Distinct codes let a result handler tell which started activity returned.
         */
        public static final int PREFERENCES = 1;
        public static final int SCRIPT_END = 2;
        public static final int HELP = 3;
    }

    public static class Url {

		public static final String SCRIPTIT = "http://www.editor-site.example/";
		public static final String HELP = "file:///android_asset/help/help.htm";
    }

    public static class FileSystem {

        /**
         * Folder names are kept separate from the Asset directory names even where the words
         * match, as with SAMPLES and MODULES.
         */
        public static final String ROOT = "ScriptIt";
        public static final String SAMPLES = "Samples";
        public static final String MODULES = "Modules";
        public static final String TMP = "Tmp";
        public static final String ARCHIVES = "Archives";
        public static final String RESOURCES = "Resources";
    }

    public static class Asset {

		public static final String TEMPLATES = "templates";
		public static final String SNIPPETS = "snippets";
		public static final String LAYOUTS = "layouts";
		public static final String SAMPLES = "samples";
		public static final String HELP = "help";
		public static final String TIPS = "tips";
		public static final String MODULES = "modules";
		public static final String RESOURCES = "resources";
    }

    public static class Intent {

		public static final String LAUNCHER_SHORTCUT_EXTRA_KEY = "com.example.scriptit.LauncherShortcut";
    }
}
