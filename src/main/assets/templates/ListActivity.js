var items = ["One", "Two", "Three"];

function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.listview1);
}

function onCreate(bundle) {
	initContentView();
	var lv = Activity.findViewById(Packages.com.garrivan.scriptit.R.id.lv);
	lv.setAdapter(new Packages.android.widget.ArrayAdapter(Activity, Packages.android.R.layout.simple_list_item_1, items));
	lv.setOnItemClickListener(function (parent, view, position, id) {
		print(items[position]);
	});
}
