/*
 * Tests how Models maps JSON to model objects: whether the snake_case or the camelCase key wins,
 * how null, missing and non-string values become defaults, how flags become booleans, how the
 * update hash is looked up across three keys, and how SyncData drops array entries that are not
 * objects. The Robolectric runner provides a working org.json, which the plain JVM Android stubs
 * lack.
 */
package com.evdano.evdano.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Lets fixtures use single quotes inside Java strings; each ' becomes ", so a fixture cannot
     * hold a literal apostrophe.
     */
    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    @Test
    public void snakeCaseFirstThenCamelCaseAndNullsGiveDefaults() throws Exception {
        // created_at wins over createdAt when both are present, but updated_at is null, so
        // updatedAt gives "C"; a null title becomes "" and the number 5 becomes the string "5".
        Models.NoteItem n = Models.NoteItem.fromJson(json(
                "{'title':null,'content':5,'created_at':'A','createdAt':'B','updated_at':null,'updatedAt':'C'}"));
        assertEquals("", n.title);
        assertEquals("5", n.content);
        assertEquals("A", n.createdAt);
        assertEquals("C", n.updatedAt);
        // An empty created_at still counts as present and is not replaced by createdAt, unlike a
        // null one; with updated_at null and no updatedAt the result is "".
        Models.NoteItem empty = Models.NoteItem.fromJson(json("{'created_at':'','createdAt':'B','updated_at':null}"));
        assertEquals("", empty.createdAt);
        assertEquals("", empty.updatedAt);

        assertEquals("R", Models.UserProfile.fromJson(json("{'registeredAt':'R'}")).registeredAt);
        // A null object gives a profile with empty-string fields instead of throwing.
        assertEquals("", Models.UserProfile.fromJson(null).username);
    }

    @Test
    public void flagsAndTargetsMapToJavaValues() throws Exception {
        // read_flag 1 maps to true, and a missing flag maps to false.
        Models.TodoNoticeItem t = Models.TodoNoticeItem.fromJson(json("{'todo_id':2,'read_flag':1}"));
        assertEquals(2, t.todoId);
        assertTrue(t.read);
        assertFalse(Models.TodoNoticeItem.fromJson(json("{}")).read);

        // A null target_user_id becomes 0.
        assertEquals(0, Models.NoticeItem.fromJson(json("{'target_user_id':null}")).targetUserId);
        assertEquals(3, Models.NoticeItem.fromJson(json("{'target_user_id':3}")).targetUserId);
    }

    @Test
    public void sha256FallsBackAcrossThreeKeys() throws Exception {
        // Lookup order is sha256, then update_sha256, then updateSha256; here an empty string is
        // skipped and the next key is tried, unlike created_at above.
        assertEquals("S", Models.VersionInfo.fromJson(json("{'sha256':'S','update_sha256':'U'}")).updateSha256);
        assertEquals("U", Models.VersionInfo.fromJson(json("{'update_sha256':'U','updateSha256':'C'}")).updateSha256);
        assertEquals("C", Models.VersionInfo.fromJson(
                json("{'sha256':'','update_sha256':'','updateSha256':'C'}")).updateSha256);
    }

    @Test
    public void syncDataSkipsEntriesThatAreNotObjects() throws Exception {
        Models.SyncData d = Models.SyncData.fromJson(json(
                "{'user':{'username':'alice'},'notes':[1,null,{'id':2}],'todos':[{'id':3,'done':true},'x']}"));
        assertEquals("alice", d.user.username);
        assertEquals(1, d.notes.size());
        assertEquals(2, d.notes.get(0).id);
        assertEquals(1, d.todos.size());
        assertTrue(d.todos.get(0).done);
        assertTrue(Models.SyncData.fromJson(json("{}")).notes.isEmpty());
    }
}
