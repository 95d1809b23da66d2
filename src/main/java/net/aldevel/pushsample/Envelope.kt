/*
 * Holds one notification event's nine fields and renders them as JSON, either as text with a fixed
 * key order or as an org.json object.
 */
package net.aldevel.pushsample

import org.json.JSONObject

/**
 * Field-wise data class equality lets disposition tell a duplicate from a conflict.
 */
data class Envelope(val schemaVersion:Int,val id:String,val appId:String,val deviceId:String,val senderId:String,val reason:String,val title:String,val body:String,val sentAt:String){
 /**
  * Keys keep list order; only schemaVersion goes in unquoted.
  */
 fun compact()=listOf("schemaVersion" to schemaVersion.toString(),"id" to Protocol.quote(id),"appId" to Protocol.quote(appId),"deviceId" to Protocol.quote(deviceId),"senderId" to Protocol.quote(senderId),"reason" to Protocol.quote(reason),"title" to Protocol.quote(title),"body" to Protocol.quote(body),"sentAt" to Protocol.quote(sentAt)).joinToString(",","{","}"){(k,v)->Protocol.quote(k)+":"+v}
 fun json()=JSONObject().put("schemaVersion",schemaVersion).put("id",id).put("appId",appId).put("deviceId",deviceId).put("senderId",senderId).put("reason",reason).put("title",title).put("body",body).put("sentAt",sentAt)
}
