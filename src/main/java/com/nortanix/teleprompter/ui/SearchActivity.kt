/*
 * Hosts a MainFragment in search mode under a search box. When the keyboard's search action fires,
 * it hides the keyboard and asks the fragment to load results for the typed text. The box gets
 * input focus when the activity opens.
 */
package com.nortanix.teleprompter.ui

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.hideKeyboard
import com.nortanix.teleprompter.utils.showInput

class SearchActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_search

    override fun initActivity() {

        // Reading mainFragment here is its first access, so the lazy delegate creates it at this
        // point.
        supportFragmentManager.beginTransaction().add(R.id.fl_fragment,mainFragment,"").commit()
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                hideKeyboard(v)
                // Passes 1 and the current box text to the fragment.
                mainFragment.requestData(1,findViewById<EditText>(R.id.et_search).text.toString())
                // Returning true consumes the search action, while any other action falls through
                // to default handling.
                true
            }else false
        }

        showInput(findViewById<EditText>(R.id.et_search))
    }

    private val mainFragment by lazy { MainFragment.getSearchInstance() }
}
