var Intent = Packages.android.content.Intent;

Activity.startActivity(new Intent(Intent.ACTION_VIEW, Packages.android.net.Uri.parse("geo:0,0?q=Dublin")));
