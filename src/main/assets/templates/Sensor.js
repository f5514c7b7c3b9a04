var Sensor = Packages.android.hardware.Sensor;
var SensorManager = Packages.android.hardware.SensorManager;

function onCreate(bundle) {
	var view = new Packages.android.widget.TextView(Activity);
	Activity.setContentView(view);
	var manager = Activity.getSystemService(Packages.android.content.Context.SENSOR_SERVICE);
	var listener = new Packages.android.hardware.SensorEventListener({
		onSensorChanged: function (event) {
			view.setText("x: " + event.values[0] + "\ny: " + event.values[1] + "\nz: " + event.values[2]);
		},
		onAccuracyChanged: function (sensor, accuracy) {}
	});
	manager.registerListener(listener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
}
