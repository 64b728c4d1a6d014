package com.dalrevo.companion.ui.screen.menu
