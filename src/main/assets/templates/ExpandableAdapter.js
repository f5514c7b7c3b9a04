var groups = ["Fruit", "Colours"];
var children = [["Apple", "Pear"], ["Red", "Blue"]];

function initContentView() {
	Activity.setContentView(Packages.com.garrivan.scriptit.R.layout.expandablelistview1);
}

function onCreate(bundle) {
	initContentView();
	var Adapter = Packages.com.garrivan.scriptit.lang.JsExpandableListAdapter;
	var elv = Activity.findViewById(Packages.com.garrivan.scriptit.R.id.elv);
	var map = new java.util.HashMap();
	for (var i = 0; i < groups.length; i++) {
		map.put(groups[i], children[i]);
	}
	var adapter = new Adapter(Activity, elv, groups, map, Adapter.TYPE_GROUP_GRAY, Adapter.TYPE_CHILD_INDENTED);
	adapter.setAdapterGroupViewHandler(function (holder, group, expanded) {
		holder.get("txtHeader").setText(groups[group]);
	});
	adapter.setAdapterChildViewHandler(function (holder, group, child, last) {
		holder.get("txtHeader").setText(children[group][child]);
	});
	elv.setAdapter(adapter);
}
