/*
 * Tests LdapUser and LdapGroup against Directory, an in-memory subclass of LdapFactoryStub that
 * answers lookups by DN, by SID string and by filter text from maps. Each element is built from a
 * DN and the directory, and initElement then reads a set of attributes. How groups are resolved
 * depends on the directory's software string: memberOf plus a member search for two of the
 * strings, a primary group found by SID for a third, and IllegalStateException for any other.
 * Further tests cover setup from properties, nested and cyclic group membership, equality by DN,
 * login-name matching and URIs.
 */
package ch.dunes.login.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.InitialLdapContext;

import org.junit.jupiter.api.Test;

class LdapUserTest {

    private static final String BOB = "uid=bob,ou=people,dc=test";

    /** An in-memory directory, handed to the elements as a caller's factory would be. */
    static class Directory extends LdapFactoryStub {
        /**
         * initElement branches on this string, so each test sets it before building elements.
         */
        String software = "OpenLdap";
        /**
         * byDn answers findLdapElement by full DN, bySid answers by SID string, and byFilter
         * answers searchElements by the filter's toString; a filter that is not in the map gives
         * an empty result.
         */
        final Map<String, LdapElement> byDn = new HashMap<>();
        final Map<String, LdapGroup> bySid = new HashMap<>();
        final Map<String, List<LdapGroup>> byFilter = new HashMap<>();

        LdapGroup group(String dn, String... memberOf) throws Exception {
            // computeIfAbsent reuses the group already stored under a DN, so calling group again
            // for that DN only re-initialises its memberOf. The cycle test relies on this.
            LdapGroup group = (LdapGroup) byDn.computeIfAbsent(dn, d -> new LdapGroup(d, this));
            group.initElement(null, attributes("memberOf", memberOf), null, true);
            return group;
        }

        @Override
        public String getM_ldapSoftware() {
            return software;
        }

        @Override
        public LdapElement findLdapElement(String tenantId, InitialLdapContext context, String fullName) {
            return byDn.get(fullName);
        }

        @Override
        public LdapGroup findGroupByObjectSID(String tenantId, String objectSid) {
            return bySid.get(objectSid);
        }

        @Override
        public DunesQueryResult searchElements(String tenantId, DunesQuery query) {
            return new DunesQueryResult(byFilter.getOrDefault(query.getQueryElement().toString(), List.of()));
        }

        @Override
        public URI[] getLdapUri() {
            return new URI[] { URI.create("ldap://a.test:389"), URI.create("ldaps://b.test:636") };
        }
    }

    static BasicAttributes attributes(String name, Object... values) {
        // The true flag makes attribute IDs case-insensitive. The attribute is added only when
        // values are given, so empty varargs leave no attribute at all rather than an empty one.
        BasicAttributes attributes = new BasicAttributes(true);
        BasicAttribute attribute = new BasicAttribute(name);
        for (Object value : values) {
            attribute.add(value);
        }
        if (values.length > 0) {
            attributes.put(attribute);
        }
        return attributes;
    }

    private static byte[] sid(int... subAuthorities) {
        // Builds a binary SID: byte 0 is revision 1, byte 1 the number of sub-authorities, bytes 2
        // to 7 the identifier authority (big-endian, ending in 5), then each sub-authority as four
        // little-endian bytes. Example: 1104 is 0x450, so it is written as 0x50, 0x04, 0, 0.
        byte[] sid = new byte[8 + 4 * subAuthorities.length];
        sid[0] = 1;
        sid[1] = (byte) subAuthorities.length;
        sid[7] = 5;
        for (int i = 0; i < subAuthorities.length; i++) {
            for (int b = 0; b < 4; b++) {
                sid[8 + 4 * i + b] = (byte) (subAuthorities[i] >> (8 * b));
            }
        }
        return sid;
    }

    @Test
    void openLdapUserGetsAttributesAndGroups() throws Exception {
        // Both software strings must resolve groups the same way. Groups named in memberOf that
        // the directory knows come first, followed by groups that the "(member=DN)" search
        // returns.
        for (String software : new String[] { "OpenLdap", "Embedded LDAP" }) {
            Directory directory = new Directory();
            directory.software = software;
            LdapGroup listed = directory.group("cn=listed,dc=test");
            LdapGroup searched = directory.group("cn=searched,dc=test");
            directory.byFilter.put("(member=" + BOB + ")", List.of(searched));
            BasicAttributes attributes = attributes("memberOf", "cn=listed,dc=test", "cn=unknown,dc=test");
            attributes.put("uid", "bob");
            attributes.put("displayName", "Bob Builder");
            attributes.put("mail", "bob@test");
            attributes.put("givenName", "Bob");
            attributes.put("sn", "Builder");
            LdapUser user = new LdapUser(BOB, directory);
            user.initElement(null, attributes, null, true);

            // "cn=unknown,dc=test" is not in byDn, so findLdapElement returns null and the group
            // is left out of the list.
            assertEquals(List.of(listed, searched), new ArrayList<>(user.getGroups()));
            assertEquals("bob", user.getId());
            assertEquals("Bob Builder", user.getDisplayName());
            assertEquals("bob@test", user.getEmailAddress());
            assertEquals("Bob", user.getGivenName());
            assertEquals("Builder", user.getSN());
        }
    }

    @Test
    void idAndNamesFallBack() throws Exception {
        // A one-RDN DN gives the common name when no cn attribute is there.
        LdapUser user = new LdapUser("cn=Bob", new Directory());
        // With no attributes at all, the id and the display name both fall back to the common name
        // taken from the DN.
        user.initElement(null, new BasicAttributes(), null, true);
        assertEquals("Bob", user.getCommonName());
        assertEquals("Bob", user.getId());
        assertEquals("Bob", user.getDisplayName());
        // getAttributeFromName finds the named RDN anywhere in the DN and returns null when it is
        // absent.
        assertEquals("Bob", user.getAttributeFromName("ou=x,cn=Bob", "cn"));
        assertNull(user.getAttributeFromName("ou=x", "cn"));
    }

    @Test
    void activeDirectoryUserGetsThePrimaryGroupBySid() throws Exception {
        Directory directory = new Directory();
        directory.software = "Active Directory";
        // The primary group is never put in byDn, so it can only be reached by SID. Replacing the
        // last sub-authority of the user's SID S-1-5-21-1-2-3-1104 with primaryGroupID 513 gives
        // the key S-1-5-21-1-2-3-513.
        LdapGroup primary = new LdapGroup("cn=Domain Users,dc=test", directory);
        directory.bySid.put("S-1-5-21-1-2-3-513", primary);
        LdapGroup other = directory.group("cn=other,dc=test");
        BasicAttributes attributes = attributes("memberOf", "cn=other,dc=test");
        attributes.put("objectSid", sid(21, 1, 2, 3, 1104));
        attributes.put("primaryGroupID", "513");
        LdapUser user = new LdapUser(BOB, directory);
        user.initElement(null, attributes, null, true);
        assertEquals(List.of(primary, other), new ArrayList<>(user.getGroups()));
        assertEquals("S-1-5-21-1-2-3-1104", LdapUser.getSIDAsString(sid(21, 1, 2, 3, 1104)));
    }

    @Test
    void unknownDirectoryTypeIsRefused() {
        Directory directory = new Directory();
        directory.software = "Other";
        // Both an unrecognised software string and an element built without a directory make
        // initElement throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new LdapUser(BOB, directory).initElement(null, new BasicAttributes(), null, true));
        assertThrows(IllegalStateException.class, () -> new LdapUser(BOB).initElement(null, new BasicAttributes(), null, true));
    }

    @Test
    void userFromProperties() {
        Properties properties = new Properties();
        properties.setProperty("cn", "Bob");
        properties.setProperty("uid", "bob");
        properties.setProperty("mail", "bob@test");
        // The ":tenantId" key sets the tenant. With no displayName property, the display name
        // falls back to uid ("bob"), not to cn ("Bob").
        properties.setProperty(":tenantId", "tenant");
        LdapUser user = new LdapUser(BOB);
        user.initWithProperties(properties);
        assertEquals("Bob", user.getCommonName());
        assertEquals("bob", user.getId());
        assertEquals("bob@test", user.getEmailAddress());
        assertEquals("bob", user.getDisplayName());
        assertEquals("tenant", user.getTenantId());
        properties.setProperty("displayName", "Bob Builder");
        // Calling initWithProperties again after adding displayName overrides the earlier
        // fallback.
        user.initWithProperties(properties);
        assertEquals("Bob Builder", user.getDisplayName());
    }

    @Test
    void membershipFollowsNestedAndCyclicGroups() throws Exception {
        Directory directory = new Directory();
        // Builds a cycle b -> c -> b, plus a -> b. The user in a must reach a, b and c without
        // looping, so getAllGroups counts three distinct groups, while d stays unrelated.
        // Membership only goes upward, so c is not a member of a.
        directory.group("cn=b,dc=test");
        LdapGroup c = directory.group("cn=c,dc=test", "cn=b,dc=test");
        directory.group("cn=b,dc=test", "cn=c,dc=test");
        LdapGroup a = directory.group("cn=a,dc=test", "cn=b,dc=test");
        LdapGroup unrelated = directory.group("cn=d,dc=test");
        LdapUser user = new LdapUser(BOB, directory);
        user.initElement(null, attributes("memberOf", "cn=a,dc=test"), null, true);

        assertTrue(user.isMemberOf(a));
        assertTrue(user.isMemberOf(c));
        assertFalse(user.isMemberOf(unrelated));
        assertFalse(c.isMemberOf(a));
        assertEquals(3, user.getAllGroups().size());
    }

    @Test
    void elementsAreTheSameByDn() {
        Directory directory = new Directory();
        // DN equality ignores case and the space after a comma, and a user and a group with the
        // same DN count as equal.
        LdapUser user = new LdapUser("CN=Bob, OU=x", directory);
        LdapUser same = new LdapUser("cn=bob,ou=x", directory);
        assertEquals(user, same);
        assertEquals(user.hashCode(), same.hashCode());
        assertEquals(user, new LdapGroup("cn=bob,ou=x", directory));
        assertFalse(user.equals(new LdapUser("cn=alice,ou=x", directory)));
        // Two null DNs count as the same element; null against a DN does not.
        assertTrue(LdapUserHelper.areTwoLdapElementsSame(null, null));
        assertFalse(LdapUserHelper.areTwoLdapElementsSame("cn=bob", null));
    }

    @Test
    void loginNamesAndUri() throws Exception {
        BasicAttributes attributes = attributes("uid", "bob");
        attributes.put("userPrincipalName", "bob.b@test.local");
        LdapUser user = new LdapUser(BOB, new Directory());
        user.initElement(null, attributes, null, true);
        // A login name matches when it is the DN in any case, a backslash-prefixed uid, the
        // userPrincipalName, or the uid in any case.
        for (String name : new String[] { BOB.toUpperCase(), "TEST\\bob", "bob.b@test.local", "BOB" }) {
            assertTrue(user.isMatchingLoginName(name), name);
        }
        assertFalse(user.isMatchingLoginName("alice"));
        // getAtomicalUserName uses uid. Once uid is removed it falls back to the part of
        // userPrincipalName before "@".
        assertEquals("bob", user.getAtomicalUserName());
        attributes.remove("uid");
        user.initElement(null, attributes, null, true);
        assertEquals("bob.b", user.getAtomicalUserName());

        // Each directory URI gets the user's DN appended as its path, in the directory's order.
        assertArrayEquals(new URI[] { URI.create("ldap://a.test:389/" + BOB), URI.create("ldaps://b.test:636/" + BOB) },
                user.getLdapUri());
    }
}
