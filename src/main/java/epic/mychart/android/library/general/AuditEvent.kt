package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.utilities.AuditUtil

/**
 * One audit log entry: what was done, how, and its detail text.
 */
class AuditEvent @JvmOverloads constructor(
    val logType: AuditUtil.LogType,
    val commandActionType: AuditUtil.CommandActionType,
    val detail: String,
    val isPilotAccess: Boolean = false
)
