package com.ixtenia.sleeptimetracker.model

import co.uk.zaltaza.core.RushObject
import java.util.Date

/**
 * One night's sleep. The defaults give the store the constructor without arguments that it loads
 * entries with.
 */
class SleepTime(var date: Date = Date(), var hours: Int = 0, var minutes: Int = 0, var note: String = "") : RushObject()
