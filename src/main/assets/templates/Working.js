function onCreate(bundle) {
	var task = new Packages.com.garrivan.scriptit.lang.JsAsyncTask();
	task.setDoInBackgroundHandler(function (param) {
		return "Worked on " + param;
	});
	task.setPostExecuteHandler(function (result) {
		print(result);
		Activity.finish();
	});
	task.execute("work");
}
