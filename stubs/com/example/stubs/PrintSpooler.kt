/*
 * Stands in for the Android print spooler, the system client (IPrintServiceClient) that the print
 * framework binds a print service to. It binds the service the way the framework does, records
 * the printers a discovery session reports, queues a PDF job (printer id, media size, document)
 * and answers the job's calls: it hands out the document bytes and records each state change,
 * so a run can read the job's final state and error. It can also ask the service to cancel jobs.
 */
package com.example.stubs

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

class PrintSpooler(private val service: PrintService) : IPrintServiceClient.Stub() {
    private val binder = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
    private val printers = LinkedHashMap<PrinterId, PrinterInfo>()
    private val jobs = HashMap<PrintJobId, PrintJobInfo>()
    private val documents = HashMap<PrintJobId, File>()

    /** The error the service gave with the last state it set (the failure message). */
    var lastError: String? = null
        private set

    init {
        binder.setClient(this)
        idle()
    }

    /** Opens a discovery session and starts discovery; returns the printers the service added. */
    fun discover(): List<PrinterInfo> {
        binder.createPrinterDiscoverySession()
        binder.startPrinterDiscovery(ArrayList())
        idle()
        return printers.values.toList()
    }

    /** Asks the open session to validate one printer id, as the print dialog does for a remembered printer. */
    fun validate(localId: String): PrinterInfo? {
        val id = service.generatePrinterId(localId)
        binder.validatePrinters(arrayListOf(id))
        idle()
        return printers[id]
    }

    /**
     * Queues [pdf] on the printer [printerLocalId] with [media] and idles the main looper until the
     * job reaches a final state (or [timeoutMs] passes); returns that PrintJobInfo state.
     */
    fun queue(pdf: File, printerLocalId: String, media: PrintAttributes.MediaSize, timeoutMs: Long = 60_000): Int {
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            setPrinterId(service.generatePrinterId(printerLocalId))
            state = PrintJobInfo.STATE_QUEUED
            label = pdf.name
            attributes = PrintAttributes.Builder()
                .setMediaSize(media)
                .setResolution(PrintAttributes.Resolution("res_203", "203 DPI", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
            documentInfo = PrintDocumentInfo.Builder(pdf.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build()
        }
        jobs[info.id!!] = info
        documents[info.id!!] = pdf
        binder.onPrintJobQueued(PrintJobInfo(info))
        val deadline = System.currentTimeMillis() + timeoutMs
        while (info.state !in FINAL_STATES && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        idle()
        return info.state
    }

    /** Asks the service to cancel every job, as the print dialog's cancel does (from any thread). */
    fun cancelAll() = jobs.values.forEach { binder.requestCancelPrintJob(PrintJobInfo(it)) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    override fun getPrintJobInfos(): List<PrintJobInfo> = jobs.values.map { PrintJobInfo(it) }

    override fun getPrintJobInfo(printJobId: PrintJobId): PrintJobInfo? = jobs[printJobId]?.let { PrintJobInfo(it) }

    override fun setPrintJobState(printJobId: PrintJobId, state: Int, error: String?): Boolean {
        val info = jobs[printJobId] ?: return false
        info.state = state
        info.setStatus(error)
        lastError = error
        return true
    }

    override fun setPrintJobTag(printJobId: PrintJobId, tag: String?): Boolean {
        jobs[printJobId]?.tag = tag
        return jobs.containsKey(printJobId)
    }

    /** Writes the queued PDF into the pipe the service reads; the caller closes [fd]. */
    override fun writePrintJobData(fd: ParcelFileDescriptor, printJobId: PrintJobId) {
        val pdf = documents[printJobId] ?: return
        val out = FileOutputStream(fd.fileDescriptor)
        out.write(pdf.readBytes())
        out.flush()
    }

    override fun setProgress(printJobId: PrintJobId, progress: Float) {
        jobs[printJobId]?.setProgress(progress)
    }

    override fun setStatus(printJobId: PrintJobId, status: CharSequence?) {
        jobs[printJobId]?.setStatus(status)
    }

    override fun setStatusRes(printJobId: PrintJobId, status: Int, appPackageName: CharSequence) {
        jobs[printJobId]?.setStatus(status, appPackageName)
    }

    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        printers.list.forEach { val info = it as PrinterInfo; this.printers[info.id] = info }
    }

    override fun onPrintersRemoved(printerIds: ParceledListSlice<*>) {
        printerIds.list.forEach { printers.remove(it as PrinterId) }
    }

    override fun onCustomPrinterIconLoaded(printerId: PrinterId, icon: Icon?) {}

    private companion object {
        val FINAL_STATES = setOf(PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_FAILED, PrintJobInfo.STATE_CANCELED)
    }
}
