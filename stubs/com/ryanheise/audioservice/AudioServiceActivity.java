// Stand-in for audio_service's AudioServiceActivity, a FlutterActivity that the plug-in's host hands
// in; no reachable registry serves it. The app adds nothing through it, so it adds nothing here.
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
