/*
 * Reads the installed app's version name from the package manager and shows it in the version
 * screen's text view, formatted through the version_name string.
 */
package com.selnolix.securityphone.main.about.version

import android.os.Bundle
import android.widget.TextView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity

/**
 * 描述：版本信息
 */
class VersionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)
        // Flag 0 asks for no extra package details, since only versionName is read.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.version_name, versionName)
    }
}
