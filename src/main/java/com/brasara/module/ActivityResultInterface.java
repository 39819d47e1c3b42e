/*
 * Declares one callback that receives an activity's request code, result code and data.
 */
package com.brasara.module;

import android.content.Intent;

// Activityのコールバックを受け取るためのインターフェイス
interface ActivityResultInterface {
    void callback(int requestCode, int resultCode, Intent data);
}
