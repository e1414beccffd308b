/*
 * Stand-in for LeanCloud's realtime chat SDK: the chat service itself, kept in memory for the whole
 * process. It holds every conversation (name, creator, members, text messages), so that two
 * members' clients in one run see each other's messages. The API server stub calls the three
 * public methods for a party's group conversation; AVIMClient and AVIMConversation call the rest.
 */
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class ChatStore {

    static class Record {
        String id;
        String name;
        String creator;
        boolean unique;
        List<String> members = new ArrayList<>();
        List<AVIMMessage> messages = new ArrayList<>();
        long createdAt;
        long lastMessageAt;
    }

    private static final Map<String, Record> conversations = new LinkedHashMap<>();
    private static long lastTime;

    /** Creates a group conversation with the owner as its only member and returns its id. */
    public static synchronized String createGroup(String name, String ownerClientId) {
        List<String> members = new ArrayList<>();
        members.add(ownerClientId);
        return create(name, ownerClientId, members, false).id;
    }

    public static synchronized void addMember(String conversationId, String clientId) {
        Record record = require(conversationId);
        if (!record.members.contains(clientId)) {
            record.members.add(clientId);
        }
    }

    public static synchronized void removeMember(String conversationId, String clientId) {
        require(conversationId).members.remove(clientId);
    }

    /**
     * A unique conversation is found again by its set of members; any other call makes a new one.
     */
    static synchronized Record create(String name, String creator, List<String> members, boolean unique) {
        if (unique) {
            TreeSet<String> wanted = new TreeSet<>(members);
            for (Record record : conversations.values()) {
                if (record.unique && new TreeSet<>(record.members).equals(wanted)) {
                    return record;
                }
            }
        }
        Record record = new Record();
        record.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        record.name = name;
        record.creator = creator;
        record.unique = unique;
        for (String member : members) {
            if (!record.members.contains(member)) {
                record.members.add(member);
            }
        }
        record.createdAt = now();
        conversations.put(record.id, record);
        return record;
    }

    static synchronized Record find(String conversationId) {
        return conversations.get(conversationId);
    }

    static synchronized List<String> members(String conversationId) {
        Record record = find(conversationId);
        return record == null ? new ArrayList<String>() : new ArrayList<>(record.members);
    }

    /** Adds a text message from a member; false when there is no such conversation or member. */
    static synchronized boolean send(String conversationId, AVIMMessage message) {
        Record record = find(conversationId);
        if (record == null || !record.members.contains(message.getFrom())) {
            return false;
        }
        message.setTimestamp(now());
        record.messages.add(message);
        record.lastMessageAt = message.getTimestamp();
        return true;
    }

    /** The newest {@code limit} messages, oldest first; null when there is no such member. */
    static synchronized List<AVIMMessage> messages(String conversationId, String clientId, int limit) {
        Record record = find(conversationId);
        if (record == null || !record.members.contains(clientId)) {
            return null;
        }
        int from = Math.max(0, record.messages.size() - limit);
        return new ArrayList<>(record.messages.subList(from, record.messages.size()));
    }

    static synchronized AVIMMessage lastMessage(String conversationId) {
        Record record = find(conversationId);
        if (record == null || record.messages.isEmpty()) {
            return null;
        }
        return record.messages.get(record.messages.size() - 1);
    }

    static synchronized List<String> conversationsOf(String clientId) {
        List<String> ids = new ArrayList<>();
        for (Record record : conversations.values()) {
            if (record.members.contains(clientId)) {
                ids.add(record.id);
            }
        }
        return ids;
    }

    private static Record require(String conversationId) {
        Record record = conversations.get(conversationId);
        if (record == null) {
            throw new IllegalArgumentException("no conversation " + conversationId);
        }
        return record;
    }

    private static long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }
}
