var R = Packages.com.garrivan.scriptit.R;
var code = "";

function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.passcode);
}

function onCreate(bundle) {
	initContentView();
	var tv = Activity.findViewById(R.id.tv_passcode);
	for (var i = 0; i <= 9; i++) {
		Activity.findViewById(R.id["bt_num_" + i]).setOnClickListener(function (view) {
			code += view.getText();
			tv.setText(code);
		});
	}
	Activity.findViewById(R.id.bt_del).setOnClickListener(function (view) {
		code = "";
		tv.setText(code);
	});
}
