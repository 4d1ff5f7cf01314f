package com.lanranex.module.paymentpos.messages

class ParametersMessage(data: ByteArray): PosMessage(MESSAGE_CODE, data), PosMessage.SignatureField {
    companion object {
        const val MESSAGE_CODE = "0040"
    }

    private var signature: String? = null
    override var tag: String?
        get() = signature
        set(value) {
            signature = value
        }

    private var kind: SignatureField.SignatureType? = null
    override var signatureType: SignatureField.SignatureType?
        get() = kind
        set(value) {
            kind = value
        }

    private var size: Int? = null
    override var length: Int?
        get() = size
        set(value) {
            size = value
        }

    private var text: String? = null
    override var formatCode: String?
        get() = text
        set(value) {
            text = value
        }

    private var status: SignatureField.ImageFormat? = null
    override var imageFormat: SignatureField.ImageFormat?
        get() = status
        set(value) {
            status = value
        }

    private var payload: ByteArray? = null
    override var imageData: ByteArray?
        get() = payload
        set(value) {
            payload = value
        }

    /**
     * Must stay below the backing fields: their "= null" initializers run in declaration order, so
     * moving this block up would let them wipe out the decoded values.
     */
    init {
        decode(data, 0)
    }

    /**
     * Fills the signature fields on this instance; the constructor ignores the returned Int.
     */
    override fun decode(bytes: ByteArray, offset: Int): Int {
        return SignatureField.SignatureFieldDecoder.decode(this, bytes, offset)
    }
}
