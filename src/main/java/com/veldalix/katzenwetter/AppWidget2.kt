package com.veldalix.katzenwetter

/** The same weather widget in a second, wider size (app_widget2_info). */
class AppWidget2 : AppWidget()
