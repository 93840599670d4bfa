package com.quavaren.ima
