package com.belririx.apascloud

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belririx.apascloud.push.PushSettings

/** The launcher activity: it shows the push settings screen, which creates the AppViewModel. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PushSettings() }
    }
}
