/*
 * Checks when the lazy singleton reference and the conditional cache create, reuse or replace an
 * instance, and which release callback runs when one goes. The finalized lists record each release
 * in order, by item key.
 */
package ly.img.android.pesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ReferencesTest {
    private class Item(val key: Int)

    @Test
    fun singletonReferenceRecreatesWhenItsCheckSaysSo() {
        var key = 1
        val finalized = ArrayList<Int>()
        /**
         * checkSame returning true makes the next read release the instance and create a new one;
         * here that happens once the key changes.
         */
        val reference = SingletonReference(
            checkSame = { it.key != key },
            releaseInstance = { finalized.add(it.key) },
            createInstance = { Item(key) }
        )
        assertFalse(reference.exists())
        assertNull(reference.ifExists)
        val first = reference.value
        assertSame(first, reference.value)
        key = 2
        assertEquals(2, reference.value.key)
        assertEquals(listOf(1), finalized)
    }

    @Test
    fun singletonReferenceDestroy() {
        val finalized = ArrayList<String>()
        val reference = SingletonReference(finalize = { item: Item -> finalized.add("finalize ${item.key}") }) { Item(1) }
        // With no instance, destroy runs neither its block nor finalize; with an instance, it runs
        // its block in place of finalize.
        reference.destroy { finalized.add("never") }
        reference.value
        reference.destroy { finalized.add("block ${it.key}") }
        assertFalse(reference.exists())
        reference.value
        reference.forceDestroy()
        assertEquals(listOf("block 1", "finalize 1"), finalized)

        val latch = java.util.concurrent.CountDownLatch(1)
        val caller = Thread.currentThread()
        val later = SingletonReference(finalize = { _: Item -> if (Thread.currentThread() !== caller) latch.countDown() }) { Item(2) }
        later.value
        // With instant = false the instance is gone at once, but finalize runs on another thread,
        // which the latch waits for.
        later.forceDestroy(instant = false)
        assertFalse(later.exists())
        assertTrue(latch.await(5, java.util.concurrent.TimeUnit.SECONDS))
    }

    @Test
    fun conditionalCacheReusesReplacesAndReleases() {
        val finalized = ArrayList<Int>()
        val cache = ConditionalCache<Item> { finalized.add(it.key) }
        val first = cache.useIf { it.key == 1 }.orCreate { Item(1) }
        assertSame(first, cache.useIf { it.key == 1 }.orCreate { Item(1) })
        // A failing condition finalizes the cached item before the new one replaces it; release
        // finalizes the current one, and a later request creates a new item.
        assertEquals(2, cache.useIf { it.key == 2 }.orCreate { Item(2) }.key)
        assertEquals(listOf(1), finalized)
        cache.release()
        assertEquals(listOf(1, 2), finalized)
        assertEquals(3, cache.useIf { true }.orCreate { Item(3) }.key)
    }
}
