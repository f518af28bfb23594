/*
 * Checks the store end to end on a Robolectric database. It covers search ordering, paging, date
 * filters and counts; that a second save updates the same row; that join fields save, load and
 * delete; and that SQL is logged only when the config allows while errors are always logged.
 */
package co.uk.zaltaza

import android.content.Context
import android.util.Log
import co.uk.zaltaza.android.AndroidLogger
import co.uk.zaltaza.core.RushConfig
import co.uk.zaltaza.core.RushCore
import co.uk.zaltaza.core.RushInitializeConfig
import co.uk.zaltaza.core.RushObject
import co.uk.zaltaza.core.RushSearch
import com.ixtenia.sleeptimetracker.SleepTimeTracker
import com.ixtenia.sleeptimetracker.daysAgo
import com.ixtenia.sleeptimetracker.model.SleepTime
import com.ixtenia.sleeptimetracker.seed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Its one join field makes the store create the join table Week_best_SleepTime.
 */
class Week(var best: SleepTime? = null) : RushObject()

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Opens the file name that the Android config uses, so the logging test can build a
     * RushInitializeConfig on it.
     */
    private val database = SleepTimeTracker.getAppContext().openOrCreateDatabase("rush.db", Context.MODE_PRIVATE, null)

    private fun hours(entries: List<SleepTime>) = entries.map { it.hours }

    @Test
    fun searchOrdersPagesFiltersAndCounts() {
        // hours = days ago + 1, so each entry names its day
        seed(*Array(5) { SleepTime(daysAgo(it), it + 1, 0, "") })

        // Newest first, the hours run 1 to 5; skipping one and taking two leaves 2 and 3.
        assertEquals(listOf(2, 3), hours(RushSearch().orderDesc("date").limit(2).offset(1).find(SleepTime::class.java)))
        assertEquals(listOf(5, 4), hours(RushSearch().orderAsc("date").limit(2).find(SleepTime::class.java)))
        // A lambda, so each use starts from a fresh RushSearch; otherwise orderDesc would stay on
        // a shared object.
        val window = { RushSearch().whereAfter("date", daysAgo(3)).and().whereBefore("date", daysAgo(0)) }
        // The strict bounds keep only the entries from two days and one day ago, hours 3 and 2,
        // newest first.
        assertEquals(listOf(2, 3), hours(window().orderDesc("date").find(SleepTime::class.java)))
        assertEquals(2L, window().count(SleepTime::class.java))
        assertEquals(5L, RushSearch().count(SleepTime::class.java))
    }

    @Test
    fun saveUpdatesTheSameEntryAndDeleteRemovesItWithItsJoins() {
        // The first seeded entry is changed and saved again; a count of one shows that the save
        // replaced its row.
        val entry = seed(SleepTime(daysAgo(1), 8, 0, "a"))[0]
        entry.hours = 9
        entry.note = "b"
        entry.save()
        val stored = RushSearch().whereId(entry.id).find(SleepTime::class.java).single()
        // The date comes back equal because it round-trips through its milliseconds.
        assertEquals(listOf(9, "b", daysAgo(1)), listOf(stored.hours, stored.note, stored.date))
        assertEquals(1L, RushSearch().count(SleepTime::class.java))

        // Saving the Week also saves its best entry and writes one join row.
        Week(stored).save()
        val week = RushSearch().find(Week::class.java).single()
        assertEquals(entry.id, week.best!!.id)
        week.delete()
        assertEquals(0L, RushSearch().count(Week::class.java))
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(database, "Week_best_SleepTime"))

        stored.delete()
        assertEquals(0L, RushSearch().count(SleepTime::class.java))
    }

    @Test
    fun sqlIsLoggedOnlyWhenTheConfigEnablesItAndErrorsAlways() {
        for (log in listOf(true, false)) {
            val config = object : RushConfig {
                override fun dbName() = "rush.db"
                override fun log() = log
            }
            // Clearing the log and initializing a new RushCore with this pass's logger keeps the
            // two passes apart.
            ShadowLog.clear()
            RushCore.initialize(RushInitializeConfig(AndroidLogger(config), database))
            RushSearch().count(SleepTime::class.java)
            try {
                // An unknown ORDER BY column makes the query fail; RushCore logs the exception and
                // this catch swallows it.
                RushSearch().orderDesc("nosuchcolumn").find(SleepTime::class.java)
            } catch (expected: RuntimeException) {
            }
            val logged = ShadowLog.getLogsForTag("ZaltaZa")
            assertEquals(log, logged.any { it.type == Log.DEBUG && it.msg == "SELECT COUNT(*) FROM SleepTime;" })
            assertTrue(logged.any { it.type == Log.ERROR && it.msg.contains("nosuchcolumn") })
        }
    }
}
