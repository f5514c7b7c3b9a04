var R = Packages.com.garrivan.scriptit.R;

function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.login1);
}

function onCreate(bundle) {
	initContentView();
	Activity.findViewById(R.id.bt_ok).setOnClickListener(function (view) {
		print("Login: " + Activity.findViewById(R.id.et_email).getText());
		Activity.finish();
	});
}
