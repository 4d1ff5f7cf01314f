package com.lanranex.module.paymentpos.messages

class ParametersMessage(data: ByteArray): PosMessage(MESSAGE_CODE, data), PosMessage.SignatureField {
    companion object {
        const val MESSAGE_CODE = "0040"
    }

    override var tag: String? = null

    override var signatureType: SignatureField.SignatureType? = null

    override var length: Int? = null

    override var formatCode: String? = null

    override var imageFormat: SignatureField.ImageFormat? = null

    override var imageData: ByteArray? = null

    /**
     * Must stay below the properties: their "= null" initializers run in declaration order, so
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
