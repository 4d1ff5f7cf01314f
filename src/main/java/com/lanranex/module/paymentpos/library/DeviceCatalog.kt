/*
 * Maps the two codes a payment terminal reports, a manufacturer code and a model code, to fixed
 * manufacturer and model entries that carry display names and capability flags. Each entry is a
 * singleton object nested in ManufacturerRegistry and overrides the defaults of Model or
 * Manufacturer. Lookup runs in two steps: findManufacturer scans the registry list by manufacturer
 * code, then findModel scans only that manufacturer's models by model code. A model code therefore
 * only means something within its manufacturer. The name helpers and findModelFor all build on
 * these two lookups.
 */
package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.device.TerminalConnection

/**
 * Catalog of the supported payment terminal manufacturers and their models,
 * looked up by their PUP codes.
 */
object DeviceCatalog {

    /**
     * The defaults are an empty name and code, no product ids and both capability flags off, and
     * every catalog entry below overrides all of them.
     */
    open class Model {
        open val name: String = ""
        open val code: String = ""
        open val productIds: ArrayList<Int> = ArrayList()
        open val contactless = false
        open val printer = false
    }

    open class Manufacturer {
        open val name: String = ""
        open val code: String = ""
        open val productIds: ArrayList<Int> = ArrayList()
        open val models: ArrayList<Model> = ArrayList()
    }

    object ManufacturerRegistry {
        /**
         * The list order decides which entry findManufacturer returns when several share a code,
         * but the four manufacturer codes here are all distinct, so each code matches at most one
         * entry.
         */
        val manufacturers = arrayListOf(Ingenico, Spire, Verifone, PAX)

        object Ingenico : Manufacturer() {
            override val name = "Ingenico"
            override val code = "01"
            override val productIds = arrayListOf(0x79B)
            override val models = arrayListOf(IPP320, ICMP)

            object IPP320 : Model() {
                override val name = "iPP320"
                override val code = "46"
                override val productIds = arrayListOf<Int>()
                override val contactless = false
                override val printer = false
            }

            object ICMP : Model() {
                override val name = "iCMP"
                override val code = "56"
                override val productIds = arrayListOf(0x28)
                override val contactless = false
                override val printer = false
            }
        }

        object PAX : Manufacturer() {
            override val name = "PAX"
            override val code = "80"
            override val productIds = arrayListOf(0x2FB8)
            override val models = arrayListOf(A920Pro, A30, IM30)

            object A30 : Model() {
                override val name = "A30"
                override val code = "68"
                override val productIds = arrayListOf<Int>()
                override val contactless = true
                override val printer = true
            }

            object IM30 : Model() {
                override val name = "IM30"
                override val code = "08"
                override val productIds = arrayListOf(0x225B)
                override val contactless = true
                override val printer = true
            }

            object A920Pro : Model() {
                override val name = "A920Pro"
                override val code = "B3"
                override val productIds = arrayListOf<Int>()
                override val contactless = true
                override val printer = true
            }
        }

        object Spire : Manufacturer() {
            override val name = "Spire"
            override val code = "92"
            override val productIds = arrayListOf(0x79B)
            override val models = arrayListOf(SPm20, SPu90)

            object SPm20 : Model() {
                override val name = "SPm20"
                override val code = "20"
                override val productIds = arrayListOf(0x0)
                override val contactless = false
                override val printer = false
            }

            object SPu90 : Model() {
                override val name = "SPu90"
                override val code = "90"
                override val productIds = arrayListOf(0x3031)
                override val contactless = false
                override val printer = false
            }
        }

        object Verifone : Manufacturer() {
            override val name = "Verifone"
            override val code = "03"
            override val productIds = arrayListOf(0x5C6, 0x11CA)
            override val models = arrayListOf(X990, P400, E285)

            object P400 : Model() {
                override val name = "P400"
                override val code = "07"
                override val productIds = arrayListOf<Int>()
                override val contactless = false
                override val printer = false
            }

            object X990 : Model() {
                override val name = "X990"
                /**
                 * This model shares code 68 with PAX A30, which causes no clash because findModel
                 * only searches the given manufacturer's models.
                 */
                override val code = "68"
                override val productIds = arrayListOf(0x9191)
                override val contactless = true
                override val printer = true
            }

            object E285 : Model() {
                override val name = "e285"
                override val code = "79"
                override val productIds = arrayListOf(0x300)
                override val contactless = false
                override val printer = false
            }
        }
    }


    fun manufacturerName(manufacturerCodePUP: String): String {
        return findManufacturer(manufacturerCodePUP)?.name ?: "Unknown"
    }

    /**
     * Returns Unknown both when the manufacturer code matches nothing and when the model code is
     * not among that manufacturer's models, so callers cannot tell the two cases apart; for
     * example ("03", "07") gives P400, while ("80", "07") gives Unknown.
     */
    fun modelName(manufacturerCodePUP: String, modelCodePUP: String): String {
        return findManufacturer(manufacturerCodePUP)?.let {
            findModel(it, modelCodePUP)?.name ?: "Unknown"
        } ?: "Unknown"
    }

    /**
     * A null code returns null without scanning; otherwise the first registry entry whose code
     * equals it is returned, for example "92" gives Spire.
     */
    fun findManufacturer(code: String?): Manufacturer? {
        return if (code == null) null else {
            ManufacturerRegistry.manufacturers.firstOrNull { it.code == code }
        }
    }

    /**
     * Uses an exact, case-sensitive comparison, so "b3" does not find A920Pro's "B3", and a null
     * code yields null.
     */
    fun findModel(manufacturer: Manufacturer, code: String?): Model? {
        return if (code == null) null else
            manufacturer.models.firstOrNull { it.code == code }
    }

    /**
     * Treats the connection's manufacturer and model values as PUP codes and returns null if
     * either lookup fails.
     */
    fun findModelFor(device: TerminalConnection): Model? {
        return findManufacturer(device.manufacturer)?.let {
            findModel(it, device.model)
        }
    }
}
