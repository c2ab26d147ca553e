/*
 * Records a single basket change on an item path, with who made it and when. It can be passed
 * between components as a Parcelable, is also Serializable, and renders itself as log JSON.
 * Equality and hashing ignore the creation time.
 */
package org.rennodor.scanshop.events

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable
import java.util.Date

import org.rennodor.scanshop.networking.TNetworkClientBase

data class TEvent(
        val type: Type,
        val creator: EventCreator,
        val itemPath: String,
        val argument: Serializable = "")
    : Parcelable, Serializable, Loggable {
    /**
     * Set at construction; the parcel constructor then overwrites its time so a round trip keeps
     * the original timestamp.
     */
    val createdDate: Date = Date()

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts restored events.
     */
    constructor(parcel: Parcel) : this(
        parcel.readSerializable() as Type,
        parcel.readSerializable() as EventCreator,
        parcel.readString() as String,
        parcel.readSerializable() as Serializable) {
        createdDate.time = parcel.readLong()
    }

    enum class EventCreator {
        user,
        admin
    }

    enum class Type() {
        insert,
        remove,
        addCount,
        remCount,
        reset,
        rescan;

        /**
         * Collapses count changes into their base kind: addCount becomes insert, remCount becomes
         * remove, and reset and rescan stay as they are.
         */
        fun toSimplifiedType(): Type {
            return when (this) {
                insert   -> insert
                addCount -> insert
                remove   -> remove
                remCount -> remove
                else     -> this
            }
        }

        /**
         * Maps to the server's operation name: insert and addCount give "add", remove and remCount
         * give "remove", and reset and rescan give "_".
         */
        fun toServerType(): String {
            return when (this) {
                insert   -> "add"
                addCount -> "add"
                remove   -> "remove"
                remCount -> "remove"
                else     -> "_"
            }
        }
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeSerializable(type)
        parcel?.writeSerializable(creator)
        parcel?.writeString(itemPath)
        parcel?.writeSerializable(argument)
        parcel?.writeLong(createdDate.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TEvent) return false

        if (type != other.type) return false
        if (creator != other.creator) return false
        if (itemPath != other.itemPath) return false
        if (argument != other.argument) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + creator.hashCode()
        result = 31 * result + itemPath.hashCode()
        result = 31 * result + argument.hashCode()
        return result
    }

    override fun toLogJSONString(): String {
        // The count is emitted only for an Int argument; e.g. addCount on path "a/1" with argument
        // 3 yields operation "add", articleId "a/1", count 3, while the default empty argument
        // omits count.
        val integerArgument = argument as? Int
        return "{" +
                    "\"time\":\"${TNetworkClientBase.ISO_DATE_FORMAT.format(createdDate)}\"," +
                    "\"operation\":\"${type.toServerType()}\"," +
                    "\"articleId\":\"$itemPath\"" +
                    (if (integerArgument != null) ",\"count\":" + integerArgument.toString() else "") +
                "}"
    }

    companion object CREATOR : Parcelable.Creator<TEvent> {
        override fun createFromParcel(parcel: Parcel): TEvent {
            return TEvent(parcel)
        }

        override fun newArray(size: Int): Array<TEvent?> {
            return arrayOfNulls(size)
        }
    }
}
