var R = Packages.com.garrivan.scriptit.R;

function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.lab1);
}

function onCreate(bundle) {
	initContentView();
	var body = Activity.findViewById(R.id.tv_body);
	var ops = ["+", "-", "*", "/"];
	[R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4].forEach(function (id, i) {
		var button = Activity.findViewById(id);
		button.setText(ops[i]);
		button.setOnClickListener(function (view) {
			var a = Number(String(Activity.findViewById(R.id.et1).getText()));
			var b = Number(String(Activity.findViewById(R.id.et2).getText()));
			body.setText(String([a + b, a - b, a * b, a / b][i]));
		});
	});
}
