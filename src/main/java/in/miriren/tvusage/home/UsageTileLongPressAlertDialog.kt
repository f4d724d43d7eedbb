/*
 * Long-press menu for a usage tile. show starts a main-thread coroutine that builds the entries
 * and then opens a Material dialog, where picking a row runs that entry's action. destroy cancels
 * any build still pending and dismisses the open dialog.
 */
package `in`.miriren.tvusage.home

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.createAppInfoIntent
import `in`.miriren.tvusage.createLaunchIntent
import `in`.miriren.tvusage.repo.AppInfoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class UsageTileLongPressAlertDialog(private val context: Context, private val appInfoRepository: AppInfoRepository) {
    private var dialog: AlertDialog? = null
    /**
     * Every coroutine from show is a child of this job. destroy cancels only those children, so
     * the scope itself stays usable for later calls to show.
     */
    private val viewJob = Job()
    private val dialogScope = CoroutineScope(Dispatchers.Main + viewJob)

    fun show(activity: Activity, item: UsageTileItem) {
        dialogScope.launch {
            val list = createDialogItems(item)
            dialog = MaterialAlertDialogBuilder(activity, R.style.Theme_MaterialComponents_Dialog)
                    .setItems(list.map { it.name }.toTypedArray()) { dialog, which -> list[which].action.invoke() }
                    .show()
        }
    }

    fun destroy() {
        dialogScope.coroutineContext.cancelChildren()
        dialog?.dismiss()
        dialog = null
    }

    class DialogItem(val name: String, val action: () -> Unit)

    suspend fun createDialogItems(item: UsageTileItem): List<DialogItem> {
        val list = ArrayList<DialogItem>()
        val packageManager = context.packageManager

        /**
         * Inside run, this is the intent. The Open entry is added only when a launch intent
         * exists, while App Info is always added, so the menu has one or two rows.
         */
        createLaunchIntent(packageManager, item.itemPackageName)?.run {
            list.add(DialogItem("Open ${appInfoRepository.getAppName(item.itemPackageName)}") { context.startActivity(this) })
        }

        createAppInfoIntent(item.itemPackageName).run {
            list.add(DialogItem("Open App Info") { context.startActivity(this) })
        }

        return list
    }
}
