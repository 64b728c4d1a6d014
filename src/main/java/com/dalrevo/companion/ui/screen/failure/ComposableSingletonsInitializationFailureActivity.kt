package com.dalrevo.companion.ui.screen.failure
