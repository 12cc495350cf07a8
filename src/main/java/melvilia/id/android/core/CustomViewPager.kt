package melvilia.id.android.core

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The pager of the subscription tab, declared in XML. */
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
