function onCreate(bundle) {
	var view = new Packages.android.widget.TextView(Activity);
	view.setText("Hello");
	Activity.setContentView(view);
}
