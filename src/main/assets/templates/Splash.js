function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.splash1);
}

function onCreate(bundle) {
	initContentView();
	new Packages.android.os.Handler().postDelayed(function () {
		Activity.finish();
	}, 2000);
}
