package com.brasara.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

// Portrait mode capture activity
public class ZxingCapturePortraitActivity extends CaptureActivity {}
