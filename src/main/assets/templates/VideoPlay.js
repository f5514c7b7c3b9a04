function onCreate(bundle) {
	var intent = new Packages.android.content.Intent(Packages.android.content.Intent.ACTION_GET_CONTENT);
	intent.setType("video/*");
	Activity.startActivityForResult(intent, 1);
}

function onActivityResult(requestCode, resultCode, data) {
	if (data == null) {
		Activity.finish();
		return;
	}
	var video = new Packages.android.widget.VideoView(Activity);
	Activity.setContentView(video);
	video.setVideoURI(data.getData());
	video.start();
}
