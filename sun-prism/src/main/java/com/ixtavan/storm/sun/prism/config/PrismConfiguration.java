/*
 * Builds the lookup from integer record type to the actor bean that handles records of that type,
 * which PrismServiceImpl reads through its lazily injected prismRecordActorMap to dispatch each
 * record. The actors are found by the component scan of the actor package and injected by field,
 * then placed under fixed type keys; a record whose type has no key gets no actor.
 */
package com.ixtavan.storm.sun.prism.config;

import com.ixtavan.storm.sun.prism.actor.AddedFriendActor;
import com.ixtavan.storm.sun.prism.actor.CloseVerifyInvitationActor;
import com.ixtavan.storm.sun.prism.actor.DeletedFriendActor;
import com.ixtavan.storm.sun.prism.actor.DialogMessageActor;
import com.ixtavan.storm.sun.prism.actor.JoinChatroomActor;
import com.ixtavan.storm.sun.prism.actor.LeaveChatroomActor;
import com.ixtavan.storm.sun.prism.actor.PrepareChatroomActor;
import com.ixtavan.storm.sun.prism.actor.PrismRecordActor;
import com.ixtavan.storm.sun.prism.actor.RobotSaidActor;
import com.ixtavan.storm.sun.prism.actor.TransferOwnerActor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {
        "com.ixtavan.storm.sun.prism.actor"
})
public class PrismConfiguration {

    @Resource
    private TransferOwnerActor transferOwnerActor;
    @Resource
    private LeaveChatroomActor leaveChatroomActor;
    @Resource
    private AddedFriendActor addedFriendActor;
    @Resource
    private PrepareChatroomActor prepareChatroomActor;
    @Resource
    private JoinChatroomActor joinChatroomActor;
    @Resource
    private DeletedFriendActor deletedFriendActor;
    @Resource
    private DialogMessageActor dialogMessageActor;
    @Resource
    private RobotSaidActor robotSaidActor;
    @Resource
    private CloseVerifyInvitationActor closeVerifyInvitationActor;
    
    @Bean
    public Map<Integer,PrismRecordActor> prismRecordActorMap(){
        Map<Integer,PrismRecordActor> actorMap = new HashMap<>();
        
        // Keys are record type codes as compared with PrismRecord.getType(); one actor may serve
        // several keys, so types 5 and 6 both reach leaveChatroomActor and types 40 and 41 both
        // reach deletedFriendActor.
        actorMap.put(2, joinChatroomActor); 
        actorMap.put(4, transferOwnerActor); 
        actorMap.put(5, leaveChatroomActor); 
        actorMap.put(6, leaveChatroomActor); 
        actorMap.put(9, addedFriendActor); 
        actorMap.put(14, prepareChatroomActor); 
        actorMap.put(40, deletedFriendActor); 
        actorMap.put(41, deletedFriendActor); 
        actorMap.put(51, dialogMessageActor); 
        actorMap.put(102, robotSaidActor); 
        actorMap.put(18, closeVerifyInvitationActor); 
        
        
        // Wrapping makes the shared bean read-only, so a put from any consumer throws instead of
        // changing dispatch for every user of the map.
        return Collections.unmodifiableMap(actorMap);
    }
}
