function onCreate(bundle) {
	Activity.startActivityForResult(new Packages.android.content.Intent(Packages.android.provider.MediaStore.ACTION_IMAGE_CAPTURE), 1);
}

function onActivityResult(requestCode, resultCode, data) {
	if (data == null) {
		Activity.finish();
		return;
	}
	var photo = data.getExtras().get("data");
	var view = new Packages.com.garrivan.scriptit.lang.JsSurfaceView(Activity);
	view.setSurfaceCreatedListener(function (holder) {
		var canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(photo, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}
	});
	Activity.setContentView(view);
}
