var Intent = Packages.android.content.Intent;
var receiver = new Packages.com.garrivan.scriptit.lang.JsBroadcastReceiver();

function onCreate(bundle) {
	receiver.setOnReceiveHandler(function (context, intent) {
		print("Battery level: " + intent.getIntExtra("level", -1));
		Activity.unregisterReceiver(receiver);
		Activity.finish();
	});
	Activity.registerReceiver(receiver, new Packages.android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
}
