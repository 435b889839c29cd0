package com.obbetra.hisnkids.data

import androidx.room.TypeConverter
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.SearchMode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Column conversions: enums are stored by name, string lists as a JSON array in one TEXT column.
 */
class KidsConverters {
    @TypeConverter fun fromStringList(list: List<String>): String = Json.encodeToString(list)
    @TypeConverter fun toStringList(text: String): List<String> =
        if (text.isBlank()) emptyList() else Json.decodeFromString(text)

    @TypeConverter fun fromAgeGroup(value: AgeGroup): String = value.name
    @TypeConverter fun toAgeGroup(value: String): AgeGroup = AgeGroup.valueOf(value)

    @TypeConverter fun fromSearchMode(value: SearchMode): String = value.name
    @TypeConverter fun toSearchMode(value: String): SearchMode = SearchMode.valueOf(value)

    @TypeConverter fun fromChannelStatus(value: ChannelStatus): String = value.name
    @TypeConverter fun toChannelStatus(value: String): ChannelStatus = ChannelStatus.valueOf(value)

    @TypeConverter fun fromDecisionType(value: DecisionType): String = value.name
    @TypeConverter fun toDecisionType(value: String): DecisionType = DecisionType.valueOf(value)

    @TypeConverter fun fromRequestStatus(value: RequestStatus): String = value.name
    @TypeConverter fun toRequestStatus(value: String): RequestStatus = RequestStatus.valueOf(value)
}
