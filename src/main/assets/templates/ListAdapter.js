var items = ["One", "Two", "Three"];

function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.listview1);
}

function onCreate(bundle) {
	initContentView();
	var JsAdapter = Packages.com.garrivan.scriptit.lang.JsAdapter;
	var adapter = new JsAdapter(Activity, JsAdapter.TYPE_FILE_LIST, items);
	adapter.setAdapterViewHandler(function (holder, position) {
		holder.get("txtText").setText(items[position]);
	});
	Activity.findViewById(Packages.com.garrivan.scriptit.R.id.lv).setAdapter(adapter);
}
