package com.quavaren.wallaby

import androidx.fragment.app.Fragment

/**
 * The fragment that receives clicks from the spans RichTextUtils.CustomUrlSpanConverter produces.
 */
class FacebookPostFragment : Fragment()
