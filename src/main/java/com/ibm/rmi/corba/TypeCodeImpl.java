/*
 * Implements CORBA TypeCodes of every kind in one class, whose fields hold whatever parameters a
 * kind needs; kinds without parameters use shared instances. Building a struct, union, alias,
 * sequence, array, value or value box binds any recursive placeholders beneath it. Named struct,
 * except, union and value TypeCodes are also registered with the ORB by repository id, so a
 * placeholder can find its target later. Accessors on an indirect TypeCode forward to the TypeCode
 * it stands for. The static methods marshal TypeCodes to CDR, using nested encapsulations and
 * back-pointing indirections for recursion, and walk uses a TypeCode to copy or compare marshalled
 * values.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * TypeCode of every kind. A recursive TypeCode (create_recursive_tc, or an indirection read from
 * a stream) is an indirect TypeCode that stands for its target; create_recursive_sequence_tc
 * gives a sequence whose content is bound when the TypeCode offset levels up is constructed.
 * The static methods marshal TypeCodes (with indirection for recursion) and copy or compare
 * values TypeCode-driven.
 */
public class TypeCodeImpl extends TypeCode {

    /** The kind of an indirect TypeCode. */
    private static final int INDIRECT = -1;

    /**
     * One shared instance for each kind that carries no parameters, indexed by kind value up to
     * wstring. Slots for kinds with parameters stay null, which is how get_primitive_tc and read
     * tell the two groups apart.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[TCKind._tk_wstring + 1];

    static {
        for (int k = 0; k < primitives.length; k++) {
            // Fills null through Principal, unbounded string, and longlong through wstring.
            // objref, struct, union, enum, sequence, array, alias and except are skipped because
            // they need ids, members or a content type.
            if (k <= TCKind._tk_Principal || k == TCKind._tk_string || k >= TCKind._tk_longlong) {
                primitives[k] = new TypeCodeImpl(k);
            }
        }
    }

    /**
     * Used only to register this TypeCode by id and to look up a placeholder's target. It is null
     * for the shared primitives, for placeholders made by indirect, and for copies made by
     * compact.
     */
    private ORB orb;
    /**
     * A TCKind value, or INDIRECT for a TypeCode that stands for another one; kind() resolves
     * INDIRECT.
     */
    private int kind;
    /**
     * id and name are kept non-null because the constructors map null to empty. An empty id is
     * treated as no id when registering, binding and comparing.
     */
    private String id = "";
    private String name = "";
    /**
     * Set for struct, union, enum, except and value. Its length is the member count and is the
     * limit that check(kindOk, index) tests against.
     */
    private String[] memberNames;
    /**
     * Runs parallel to memberNames; it is null for enum, whose members have names only.
     */
    private TypeCode[] memberTypes;
    /**
     * Union labels, parallel to memberNames. The default member's label is an octet Any instead of
     * a discriminator value.
     */
    private Any[] labels;
    private TypeCode discriminator;
    /**
     * Index of the union's default member, or -1 when the union has none.
     */
    private int defaultIndex = -1;
    /**
     * The bound of a string, wstring or sequence, where 0 means unbounded, or the element count of
     * an array.
     */
    private int length;
    /**
     * Element type of a sequence or array, aliased type of an alias, or boxed type of a value box.
     * It stays null in a recursive sequence until bind fills it.
     */
    private TypeCode content;
    private short digits;
    private short scale;
    /**
     * Member access flags of a value type, parallel to memberNames.
     */
    private short[] visibilities;
    private short typeModifier;
    /**
     * Concrete base of a value type, or null when it has none.
     */
    private TypeCode base;
    /** create_recursive_sequence_tc: levels up to the content TypeCode, 0 once bound. */
    private int offset;
    /** The TypeCode an indirect TypeCode stands for, once known. */
    private TypeCode target;

    /**
     * Used for kinds that are fully described by their kind value, and for the bare instances that
     * read, compact and indirect fill in field by field.
     */
    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    /** struct and except. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        // Names and types are filled before complete(), because complete() needs memberTypes set
        // in order to bind recursive members and register the id.
        setMembers(members.length);
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
        complete();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminatorType, UnionMember[] members) {
        this(orb, kind, id, name);
        // The discriminator is checked after following aliases and placeholders, so an alias of
        // long is accepted. The permitted kinds are short, long, ushort, ulong, boolean, char,
        // enum, longlong, ulonglong and wchar.
        int dk = discriminatorKind(discriminatorType);
        if (dk < TCKind._tk_short || dk > TCKind._tk_ulong && dk != TCKind._tk_boolean && dk != TCKind._tk_char
            && dk != TCKind._tk_enum && dk != TCKind._tk_longlong && dk != TCKind._tk_ulonglong
            && dk != TCKind._tk_wchar) {
            throw new BAD_PARAM("Illegal union discriminator type " + dk, OMGVMCID.value | 20,
                CompletionStatus.COMPLETED_NO);
        }
        discriminator = discriminatorType;
        setMembers(members.length);
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            labels[i] = members[i].label;
            // A label of kind octet marks the default member. If several labels are octets, the
            // last one becomes defaultIndex.
            if (labels[i].type().kind().value() == TCKind._tk_octet) {
                defaultIndex = i;
            }
        }
        complete();
    }

    /** enum. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // Enum TypeCodes are neither bound nor registered, because they have no member types that
        // could hold recursion.
        memberNames = members.clone();
    }

    /** alias and value_box. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode contentType) {
        this(orb, kind, id, name);
        content = contentType;
        // complete() binds any placeholder or recursive sequence inside the content. It does not
        // register the id, since only TypeCodes with member types are registered.
        complete();
    }

    /** objref, native and abstract_interface. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this.orb = orb;
        this.kind = kind;
        this.id = (id == null) ? "" : id;
        this.name = (name == null) ? "" : name;
    }

    /** string and wstring. */
    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this.orb = orb;
        this.kind = kind;
        // A bound of 0 means unbounded; in that case read returns the shared primitive instead of
        // a new instance.
        length = bound;
    }

    /** sequence and array. */
    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode elementType) {
        this(orb, kind, bound);
        content = elementType;
        // Binding here lets a recursive sequence nested in the element type point back at this
        // sequence or array when its offset matches the nesting depth.
        complete();
    }

    /** Recursive sequence: its content is the enclosing TypeCode offset levels up. */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound);
        // content stays null, and content_type throws, until an enclosing TypeCode built later
        // binds it. Offset 1 binds to the TypeCode that directly contains this one, offset 2 to
        // the one containing that. For example, in struct S holding sequence Q of struct T, where
        // T holds this sequence with offset 2, Q's complete() reaches it at depth 2 and binds it
        // to Q.
        this.offset = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this.orb = orb;
        this.kind = kind;
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short typeModifier, TypeCode concreteBase, ValueMember[] members) {
        this(orb, kind, id, name);
        this.typeModifier = typeModifier;
        base = concreteBase;
        setMembers(members.length);
        // visibilities, like labels, is indexed in step with the member arrays.
        visibilities = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            visibilities[i] = members[i].access;
        }
        complete();
    }

    /** A recursive TypeCode standing for the TypeCode with this id that encloses it. */
    public TypeCodeImpl(ORB orb, String id) {
        // The target is set by bind when an enclosing TypeCode with the same id is built; failing
        // that, real() looks the id up in the ORB.
        this(orb, INDIRECT, id, "");
    }

    public static TypeCode get_primitive_tc(TCKind kind) {
        int k = kind.value();
        // Only kinds with a shared instance qualify. string, for instance, gives the unbounded
        // string, while struct and fixed fall on a null slot or outside the table and are
        // rejected.
        if (k < 0 || k >= primitives.length || primitives[k] == null) {
            throw new BAD_PARAM("Not a primitive TypeCode kind: " + k, OMGVMCID.value | 2, CompletionStatus.COMPLETED_NO);
        }
        return primitives[k];
    }

    private void setMembers(int n) {
        memberNames = new String[n];
        memberTypes = new TypeCode[n];
    }

    /** Binds the recursive TypeCodes below this one and registers it by id with the ORB. */
    private void complete() {
        // memberTypes is non-null only for struct, except, union and value, so only those kinds
        // register. Alias, sequence, array and value box bind their content but do not register.
        if (memberTypes != null) {
            for (TypeCode t : memberTypes) {
                // Depth 1 marks the direct members; bind adds one level each time it descends.
                bind(t, 1);
            }
            // Registering after binding lets a placeholder created with no link to this TypeCode
            // still resolve by id later, through real().
            if (orb != null && id.length() > 0) {
                orb.setTypeCode(id, this);
            }
        }
        if (content != null) {
            bind(content, 1);
        }
    }

    /**
     * Binds to this TypeCode the recursive TypeCodes in tc (depth levels below): placeholders
     * with this id and recursive sequences whose offset is depth.
     */
    private void bind(TypeCode tc, int depth) {
        // TypeCodes of other implementations cannot be inspected here, so they are skipped.
        if (!(tc instanceof TypeCodeImpl)) {
            return;
        }
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == INDIRECT) {
            // A placeholder that is already bound keeps its target. Inner TypeCodes are built
            // first, so the innermost enclosing TypeCode with that id wins. Placeholders are
            // leaves, so descent stops here.
            if (t.target == null && id.length() > 0 && id.equals(t.id)) {
                t.target = this;
            }
            return;
        }
        // A recursive sequence whose offset equals its depth below this TypeCode is bound to it
        // through a fresh placeholder. Clearing offset stops any other level from binding it
        // again. Example: for struct S holding a sequence built with offset 1, S's complete()
        // calls bind(seq, 1), and the sequence's content becomes a placeholder for S.
        if (t.offset == depth) {
            t.content = indirect(this);
            t.offset = 0;
        }
        // Descends one level further, so nested recursive sequences with larger offsets reach
        // their matching depth.
        if (t.memberTypes != null) {
            for (TypeCode m : t.memberTypes) {
                bind(m, depth + 1);
            }
        }
        if (t.content != null) {
            bind(t.content, depth + 1);
        }
    }

    /**
     * Makes an unnamed placeholder already bound to target. It is used for recursive sequences,
     * compact copies and stream indirections, where the target is known and no ORB lookup is
     * needed.
     */
    private static TypeCodeImpl indirect(TypeCode target) {
        TypeCodeImpl t = new TypeCodeImpl(INDIRECT);
        t.target = target;
        return t;
    }

    /** The TypeCode this one stands for: itself, or the target of an indirect TypeCode. */
    private TypeCode real() {
        if (kind != INDIRECT) {
            return this;
        }
        // An unbound placeholder looks its id up in the ORB registry that complete() fills. A hit
        // is kept in target, so later calls skip the lookup.
        if (target == null && orb != null) {
            target = orb.getTypeCode(id);
        }
        if (target == null) {
            throw new BAD_TYPECODE("Recursive TypeCode " + id + " is not inside its TypeCode",
                OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
        }
        // The target may itself be a placeholder, so resolution repeats until a concrete TypeCode
        // is reached.
        return real(target);
    }

    private static TypeCode real(TypeCode tc) {
        return (tc instanceof TypeCodeImpl) ? ((TypeCodeImpl) tc).real() : tc;
    }

    /**
     * Strips placeholders and any number of alias layers. Example: alias A of alias B of long
     * resolves to long.
     */
    private static TypeCode unalias(TypeCode tc) throws BadKind {
        tc = real(tc);
        while (tc.kind().value() == TCKind._tk_alias) {
            tc = real(tc.content_type());
        }
        return tc;
    }

    /**
     * Used for union discriminators and labels, which may be aliases. BadKind becomes the
     * unchecked BAD_TYPECODE, so constructors and marshalling do not have to declare it.
     */
    private static int discriminatorKind(TypeCode tc) {
        try {
            return unalias(tc).kind().value();
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Kinds that carry a repository id and a name: objref, struct, union, enum, alias, except, and
     * value together with every kind after it.
     */
    private static boolean hasId(int k) {
        return k == TCKind._tk_objref || k >= TCKind._tk_struct && k <= TCKind._tk_enum
            || k == TCKind._tk_alias || k == TCKind._tk_except || k >= TCKind._tk_value;
    }

    /**
     * Kinds whose TypeCode lists members. Enum members have names but no types.
     */
    private static boolean hasMembers(int k) {
        return k == TCKind._tk_struct || k == TCKind._tk_union || k == TCKind._tk_enum
            || k == TCKind._tk_except || k == TCKind._tk_value;
    }

    /** Kinds marshalled with their parameters in an encapsulation. */
    private static boolean isComplex(int k) {
        // These kinds marshal their parameters in an encapsulation after the kind. string, wstring
        // and fixed carry their parameters inline, and the remaining kinds have none.
        return hasId(k) || k == TCKind._tk_sequence || k == TCKind._tk_array;
    }

    private void check(boolean kindOk) throws BadKind {
        if (!kindOk) {
            throw new BadKind();
        }
    }

    private void check(boolean kindOk, int index) throws BadKind, Bounds {
        check(kindOk);
        // The index is checked against memberNames, whose length is the member count for every
        // kind with members, so the check also guards labels, memberTypes and visibilities.
        if (index < 0 || index >= memberNames.length) {
            throw new Bounds();
        }
    }

    public boolean equal(TypeCode tc) {
        return same(this, tc, false);
    }

    /**
     * equal compares names and member names too. equivalent strips aliases and accepts matching
     * non-empty repository ids without looking further.
     */
    public boolean equivalent(TypeCode tc) {
        return same(this, tc, true);
    }

    /**
     * The done map is new for each call, so copies of the same named type are shared within one
     * call but never across calls.
     */
    public TypeCode get_compact_typecode() {
        try {
            return compact(this, new HashMap());
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * A placeholder reports its target's kind rather than INDIRECT, so callers outside this class
     * see only real kinds.
     */
    public TCKind kind() {
        return (kind == INDIRECT) ? real().kind() : TCKind.from_int(kind);
    }

    public String id() throws BadKind {
        // Each accessor first forwards from a placeholder to its target and only then checks the
        // kind, so a placeholder answers as the TypeCode it stands for.
        if (kind == INDIRECT) {
            return real().id();
        }
        check(hasId(kind));
        return id;
    }

    public String name() throws BadKind {
        if (kind == INDIRECT) {
            return real().name();
        }
        check(hasId(kind));
        return name;
    }

    public int member_count() throws BadKind {
        if (kind == INDIRECT) {
            return real().member_count();
        }
        check(hasMembers(kind));
        return memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        if (kind == INDIRECT) {
            return real().member_name(index);
        }
        check(hasMembers(kind), index);
        return memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        if (kind == INDIRECT) {
            return real().member_type(index);
        }
        check(hasMembers(kind) && kind != TCKind._tk_enum, index);
        return memberTypes[index];
    }

    public Any member_label(int index) throws BadKind, Bounds {
        if (kind == INDIRECT) {
            return real().member_label(index);
        }
        check(kind == TCKind._tk_union, index);
        return labels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        if (kind == INDIRECT) {
            return real().discriminator_type();
        }
        check(kind == TCKind._tk_union);
        return discriminator;
    }

    public int default_index() throws BadKind {
        if (kind == INDIRECT) {
            return real().default_index();
        }
        check(kind == TCKind._tk_union);
        return defaultIndex;
    }

    public int length() throws BadKind {
        if (kind == INDIRECT) {
            return real().length();
        }
        check(kind == TCKind._tk_string || kind == TCKind._tk_wstring || kind == TCKind._tk_sequence
            || kind == TCKind._tk_array);
        return length;
    }

    public TypeCode content_type() throws BadKind {
        if (kind == INDIRECT) {
            return real().content_type();
        }
        check(kind == TCKind._tk_sequence || kind == TCKind._tk_array || kind == TCKind._tk_alias
            || kind == TCKind._tk_value_box);
        // A recursive sequence that no enclosing TypeCode has bound yet has no content. Throwing
        // BAD_TYPECODE here means callers get an exception instead of a null.
        if (content == null) {
            throw new BAD_TYPECODE("Recursive sequence not inside the TypeCode " + offset + " levels up",
                OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
        }
        return content;
    }

    public short fixed_digits() throws BadKind {
        if (kind == INDIRECT) {
            return real().fixed_digits();
        }
        check(kind == TCKind._tk_fixed);
        return digits;
    }

    public short fixed_scale() throws BadKind {
        if (kind == INDIRECT) {
            return real().fixed_scale();
        }
        check(kind == TCKind._tk_fixed);
        return scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        if (kind == INDIRECT) {
            return real().member_visibility(index);
        }
        check(kind == TCKind._tk_value, index);
        return visibilities[index];
    }

    public short type_modifier() throws BadKind {
        if (kind == INDIRECT) {
            return real().type_modifier();
        }
        check(kind == TCKind._tk_value);
        return typeModifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        if (kind == INDIRECT) {
            return real().concrete_base_type();
        }
        check(kind == TCKind._tk_value);
        return base;
    }

    /**
     * Maps a null id or name from a TypeCode of another implementation to empty, so comparisons
     * and writes need no null checks.
     */
    private static String str(String s) {
        return (s == null) ? "" : s;
    }

    /** What identifies tc on a recursion path: "kind:id" for a named constructed type, else tc. */
    private static Object key(TypeCode tc) throws BadKind {
        // Named struct, union, except and value TypeCodes are keyed by kind and id, so two
        // instances of one named type, such as a type and its stream or compact copy, count as the
        // same on a recursion path. Everything else, enums included, is keyed by identity.
        int k = tc.kind().value();
        if (hasMembers(k) && k != TCKind._tk_enum && str(tc.id()).length() > 0) {
            return k + ":" + tc.id();
        }
        return tc;
    }

    /**
     * String keys compare by content; TypeCode keys compare only by identity.
     */
    private static boolean sameKey(Object a, Object b) {
        return a == b || a instanceof String && a.equals(b);
    }

    private static boolean same(TypeCode a, TypeCode b, boolean equiv) {
        try {
            return same(a, b, equiv, new ArrayList());
        } catch (BadKind | Bounds e) {
            return false;
        }
    }

    /** equal (equiv false) or equivalent; path holds the pairs being compared around a and b. */
    private static boolean same(TypeCode a, TypeCode b, boolean equiv, List path) throws BadKind, Bounds {
        // In equivalent mode aliases are stripped, so an alias of long is equivalent to long but
        // not equal to it. Both modes look through placeholders.
        a = equiv ? unalias(a) : real(a);
        b = equiv ? unalias(b) : real(b);
        // Identity short-cuts the shared primitives and any TypeCode compared with itself.
        if (a == b) {
            return true;
        }
        int k = a.kind().value();
        if (k != b.kind().value()) {
            return false;
        }
        if (hasId(k)) {
            String ia = str(a.id());
            String ib = str(b.id());
            // In equivalent mode, two non-empty ids settle the answer without comparing structure.
            // An empty id on either side falls through to the structural comparison.
            if (equiv && ia.length() > 0 && ib.length() > 0) {
                return ia.equals(ib);
            }
            // In equal mode, ids and names must match exactly, empty ones included, before any
            // structure is compared.
            if (!equiv && (!ia.equals(ib) || !str(a.name()).equals(str(b.name())))) {
                return false;
            }
        }
        switch (k) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            // A bound of 0 (unbounded) only matches another bound of 0.
            return a.length() == b.length();
        case TCKind._tk_fixed:
            return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            return a.length() == b.length() && same(a.content_type(), b.content_type(), equiv, path);
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            return same(a.content_type(), b.content_type(), equiv, path);
        default:
            break;
        }
        // The remaining member-less kinds, such as primitives and objref, have already matched on
        // kind, and also on id and name where they carry them.
        if (!hasMembers(k)) {
            return true;
        }
        // If this pair is already being compared further up, the recursion has come round a cycle.
        // Answering true lets the outer comparison decide on its remaining members. Example:
        // comparing two structs Node that each hold sequence<Node> reaches the pair (Node, Node)
        // again through the sequence and stops there.
        Object[] pair = {key(a), key(b)};
        for (Object o : path) {
            Object[] p = (Object[]) o;
            if (sameKey(p[0], pair[0]) && sameKey(p[1], pair[1])) {
                return true;
            }
        }
        int n = a.member_count();
        if (n != b.member_count()) {
            return false;
        }
        // The pair is pushed only while the members are compared and is popped in finally, so path
        // holds just the pairs that enclose the current one.
        path.add(pair);
        try {
            // Unions must also agree on the default index and on the discriminator type.
            if (k == TCKind._tk_union && (a.default_index() != b.default_index()
                || !same(a.discriminator_type(), b.discriminator_type(), equiv, path))) {
                return false;
            }
            // sameBase treats two missing bases as equal and a single missing base as a
            // difference.
            if (k == TCKind._tk_value && (a.type_modifier() != b.type_modifier()
                || !sameBase(a.concrete_base_type(), b.concrete_base_type(), equiv, path))) {
                return false;
            }
            for (int i = 0; i < n; i++) {
                // Member names matter only in equal mode. Labels are compared by their decoded
                // discriminator values, skipping the default member, whose octet label has no
                // discriminator kind.
                if (!equiv && !str(a.member_name(i)).equals(str(b.member_name(i)))
                    || k != TCKind._tk_enum && !same(a.member_type(i), b.member_type(i), equiv, path)
                    || k == TCKind._tk_union && i != a.default_index()
                        && labelValue(a.member_label(i)) != labelValue(b.member_label(i))
                    || k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i)) {
                    return false;
                }
            }
            return true;
        } finally {
            path.remove(path.size() - 1);
        }
    }

    private static boolean sameBase(TypeCode a, TypeCode b, boolean equiv, List path) throws BadKind, Bounds {
        return (a == null || b == null) ? a == b : same(a, b, equiv, path);
    }

    /** A copy without names; done maps the keys of the named types copied to their copies. */
    private static TypeCode compact(TypeCode tc, Map done) throws BadKind, Bounds {
        // Placeholders are resolved first. Kinds that are not complex, including string and fixed,
        // are returned unchanged because they carry no names.
        tc = real(tc);
        int k = tc.kind().value();
        if (!isComplex(k)) {
            return tc;
        }
        // A named type already copied in this call, met again through recursion or reuse, becomes
        // a placeholder bound to the existing copy instead of a second copy.
        Object key = key(tc);
        TypeCodeImpl copied = (TypeCodeImpl) done.get(key);
        if (copied != null) {
            return indirect(copied);
        }
        TypeCodeImpl c = new TypeCodeImpl(k);
        // Recording the copy before its members are copied is what lets a recursive reference
        // inside them find it.
        done.put(key, c);
        if (hasId(k)) {
            // The repository id is kept; only the name and the member names are dropped.
            c.id = str(tc.id());
        }
        if (k == TCKind._tk_sequence || k == TCKind._tk_array) {
            c.length = tc.length();
        }
        if (k == TCKind._tk_sequence || k == TCKind._tk_array || k == TCKind._tk_alias || k == TCKind._tk_value_box) {
            c.content = compact(tc.content_type(), done);
        }
        if (k == TCKind._tk_union) {
            c.discriminator = compact(tc.discriminator_type(), done);
            c.defaultIndex = tc.default_index();
        }
        if (k == TCKind._tk_value) {
            c.typeModifier = tc.type_modifier();
            TypeCode b = tc.concrete_base_type();
            c.base = (b == null) ? null : compact(b, done);
        }
        if (hasMembers(k)) {
            int n = tc.member_count();
            c.memberNames = new String[n];
            Arrays.fill(c.memberNames, "");
            if (k != TCKind._tk_enum) {
                c.memberTypes = new TypeCode[n];
                for (int i = 0; i < n; i++) {
                    c.memberTypes[i] = compact(tc.member_type(i), done);
                }
            }
            if (k == TCKind._tk_union) {
                c.labels = new Any[n];
                for (int i = 0; i < n; i++) {
                    c.labels[i] = tc.member_label(i);
                }
            }
            if (k == TCKind._tk_value) {
                c.visibilities = new short[n];
                for (int i = 0; i < n; i++) {
                    c.visibilities[i] = tc.member_visibility(i);
                }
            }
        }
        return c;
    }

    /** Writes this TypeCode (kind and parameters) to a CDR stream. */
    public static void writeTypeCode(com.ibm.CORBA.iiop.CDROutputStream out, TypeCode tc) {
        if (tc == null) {
            throw new BAD_TYPECODE("null TypeCode", 0, CompletionStatus.COMPLETED_MAYBE);
        }
        // Accessor errors on a malformed TypeCode surface as BAD_TYPECODE with completion MAYBE,
        // because part of the TypeCode may already be in the stream.
        try {
            write(out, 0, tc, new ArrayList());
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Writes tc to out, whose position 0 is at position base of the outermost stream.
     * enclosing holds {key, position} of the TypeCodes being written around tc.
     */
    private static void write(com.ibm.CORBA.iiop.CDROutputStream out, int base, TypeCode tc, List enclosing)
        throws BadKind, Bounds {
        // Each TypeCode starts on a 4-byte boundary. pos, its position counted in the outermost
        // stream, is what an indirection to it will point at.
        tc = real(tc);
        out.align(4);
        int pos = base + out.getPosition();
        Object key = key(tc);
        // If tc is one of the TypeCodes being written around it, an indirection is written
        // instead. That is the marker -1 where the kind would go, then the offset measured from
        // the offset field back to the enclosing TypeCode's kind. Example: an enclosing struct at
        // position 8 and an offset field at position 40 give -32.
        for (Object o : enclosing) {
            Object[] e = (Object[]) o;
            if (sameKey(e[0], key)) {
                out.write_long(-1);
                out.write_long(((Integer) e[1]).intValue() - (base + out.getPosition()));
                return;
            }
        }
        int k = tc.kind().value();
        out.write_ulong(k);
        // string and wstring put their bound, and fixed its digits and scale, directly after the
        // kind rather than in an encapsulation.
        if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
            out.write_ulong(tc.length());
        } else if (k == TCKind._tk_fixed) {
            out.write_ushort(tc.fixed_digits());
            out.write_short(tc.fixed_scale());
        }
        if (!isComplex(k)) {
            return;
        }
        // The encapsulation uses the outer stream's GIOP minor version when that is known, and 2
        // otherwise.
        int minor = (out instanceof com.ibm.rmi.iiop.CDROutputStream)
            ? ((com.ibm.rmi.iiop.CDROutputStream) out).getGIOPMinor() : 2;
        com.ibm.rmi.iiop.CDROutputStream encap = new com.ibm.rmi.iiop.CDROutputStream(out.orb(), minor);
        // The encapsulation begins with its own byte-order flag.
        encap.putEndian();
        // the encapsulation's first octet follows the ulong length
        int ebase = base + out.getPosition() + 4;
        // tc is on the enclosing list only while its own parameters are written. So only ancestors
        // are ever written as indirections, and a type repeated elsewhere is written in full.
        enclosing.add(new Object[] {key, Integer.valueOf(pos)});
        writeParameters(encap, ebase, tc, k, enclosing);
        enclosing.remove(enclosing.size() - 1);
        byte[] data = encap.toByteArray();
        encap.releaseBuffer();
        // The finished encapsulation goes out as a ulong length followed by its octets. Positions
        // inside it were counted from ebase, so its indirections use the outer stream's numbering.
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    private static void writeParameters(com.ibm.CORBA.iiop.CDROutputStream out, int base, TypeCode tc, int k,
        List enclosing) throws BadKind, Bounds {
        // Sequence and array encapsulations carry no id or name: the element TypeCode comes first,
        // then the bound or length.
        if (k == TCKind._tk_sequence || k == TCKind._tk_array) {
            write(out, base, tc.content_type(), enclosing);
            out.write_ulong(tc.length());
            return;
        }
        // Every other complex kind starts with its id and name, then kind-specific parameters,
        // then its members if it has any.
        out.write_string(str(tc.id()));
        out.write_string(str(tc.name()));
        int dk = 0;
        int def = -1;
        if (k == TCKind._tk_alias || k == TCKind._tk_value_box) {
            write(out, base, tc.content_type(), enclosing);
        } else if (k == TCKind._tk_union) {
            write(out, base, tc.discriminator_type(), enclosing);
            dk = discriminatorKind(tc.discriminator_type());
            def = tc.default_index();
            // The default index goes out as a long, which is -1 when there is no default.
            out.write_long(def);
        } else if (k == TCKind._tk_value) {
            out.write_short(tc.type_modifier());
            TypeCode b = tc.concrete_base_type();
            // A value type without a concrete base writes the null TypeCode in its place.
            write(out, base, (b == null) ? primitives[TCKind._tk_null] : b, enclosing);
        }
        if (!hasMembers(k)) {
            return;
        }
        int n = tc.member_count();
        out.write_ulong(n);
        for (int i = 0; i < n; i++) {
            if (k == TCKind._tk_union) {
                // Each union label is written as a bare value of the unaliased discriminator kind,
                // with 0 in place of the default member's octet marker. Example: a union on long
                // with labels 3, 7 and a default writes 3, 7 and 0 as longs.
                writeDiscriminator(dk, out, (i == def) ? 0 : labelValue(tc.member_label(i)));
            }
            out.write_string(str(tc.member_name(i)));
            if (k != TCKind._tk_enum) {
                write(out, base, tc.member_type(i), enclosing);
            }
            if (k == TCKind._tk_value) {
                out.write_short(tc.member_visibility(i));
            }
        }
    }

    /** Reads a TypeCode from a CDR stream. */
    public static TypeCode readTypeCode(com.ibm.CORBA.iiop.CDRInputStream in) {
        // When the stream's ORB is not this package's ORB, the TypeCodes read have no ORB; that
        // only matters for placeholder lookup in real().
        ORB orb = (in.orb() instanceof ORB) ? (ORB) in.orb() : null;
        // seen maps the outermost-stream position of each complex TypeCode read so far to its
        // instance, so indirections can be resolved.
        return read(in, 0, new HashMap(), orb);
    }

    /** Reads a TypeCode from in, whose position 0 is at position base of the outermost stream. */
    private static TypeCode read(com.ibm.CORBA.iiop.CDRInputStream in, int base, Map seen, ORB orb) {
        // pos is taken before the kind, so it matches the position that write points indirections
        // at.
        in.align(4);
        int pos = base + in.getPosition();
        int k = in.read_ulong();
        // An all-ones kind is an indirection: the next long is added to the position of that long
        // itself to locate an earlier TypeCode. Example: an offset of -32 read at position 40
        // points at position 8.
        if (k == -1) {
            int here = base + in.getPosition();
            TypeCode t = (TypeCode) seen.get(Integer.valueOf(here + in.read_long()));
            // Only the positions of complex TypeCodes read earlier in this call are known, so an
            // offset pointing anywhere else is rejected.
            if (t == null) {
                throw new MARSHAL("TypeCode indirection to no enclosing TypeCode", 0, CompletionStatus.COMPLETED_MAYBE);
            }
            // The target may still be under construction; the placeholder resolves to it once its
            // fields are filled.
            return indirect(t);
        }
        if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
            int bound = in.read_ulong();
            // Unbounded strings share the primitive instance.
            return (bound == 0) ? primitives[k] : new TypeCodeImpl(orb, k, bound);
        }
        // Every other parameterless kind is its shared instance. The range check keeps kinds
        // beyond the table, fixed and value among them, away from the array.
        if (k >= 0 && k < primitives.length && primitives[k] != null) {
            return primitives[k];
        }
        if (k == TCKind._tk_fixed) {
            short d = in.read_ushort();
            return new TypeCodeImpl(orb, k, d, in.read_short());
        }
        if (!isComplex(k)) {
            throw new MARSHAL("Bad TypeCode kind " + k, 0, CompletionStatus.COMPLETED_MAYBE);
        }
        // The encapsulation is read whole into its own stream. ebase maps its position 0, the
        // byte-order flag, to the outer position, so nested indirections are counted the same way
        // write counts them.
        int size = in.read_ulong();
        int ebase = base + in.getPosition();
        byte[] data = octets(in, size);
        com.ibm.CORBA.iiop.CDRInputStream encap = new com.ibm.CORBA.iiop.CDRInputStream(in.orb(), data, 0,
            size, false, in.getGIOPMinor());
        encap.consumeEndian();
        // The TypeCode is recorded under its position before its parameters are read, so an
        // indirection inside them back to it can be resolved. It is filled field by field without
        // complete(): recursion in a stream arrives as indirections, and nothing is registered
        // with the ORB.
        TypeCodeImpl t = new TypeCodeImpl(k);
        t.orb = orb;
        seen.put(Integer.valueOf(pos), t);
        if (k == TCKind._tk_sequence || k == TCKind._tk_array) {
            t.content = read(encap, ebase, seen, orb);
            t.length = encap.read_ulong();
            return t;
        }
        t.id = encap.read_string();
        t.name = encap.read_string();
        if (k == TCKind._tk_alias || k == TCKind._tk_value_box) {
            t.content = read(encap, ebase, seen, orb);
        } else if (k == TCKind._tk_union) {
            t.discriminator = read(encap, ebase, seen, orb);
            t.defaultIndex = encap.read_long();
        } else if (k == TCKind._tk_value) {
            t.typeModifier = encap.read_short();
            t.base = read(encap, ebase, seen, orb);
        }
        if (!hasMembers(k)) {
            return t;
        }
        int n = encap.read_ulong();
        // Each member adds at least its name to the encapsulation, so a count larger than the
        // encapsulation's size cannot be genuine. Rejecting it keeps a corrupt count from sizing
        // the member arrays.
        if (n < 0 || n > size) {
            throw new MARSHAL("Bad TypeCode member count " + n, 0, CompletionStatus.COMPLETED_MAYBE);
        }
        t.memberNames = new String[n];
        t.memberTypes = (k == TCKind._tk_enum) ? null : new TypeCode[n];
        t.labels = (k == TCKind._tk_union) ? new Any[n] : null;
        t.visibilities = (k == TCKind._tk_value) ? new short[n] : null;
        for (int i = 0; i < n; i++) {
            if (k == TCKind._tk_union) {
                AnyImpl label = new AnyImpl(orb);
                // Each label is read as a value of the discriminator type. The default member's
                // label is then replaced with octet 0, the same marker the union constructor looks
                // for.
                label.read_value(encap, t.discriminator);
                if (i == t.defaultIndex) {
                    label.insert_octet((byte) 0);
                }
                t.labels[i] = label;
            }
            t.memberNames[i] = encap.read_string();
            if (k != TCKind._tk_enum) {
                t.memberTypes[i] = read(encap, ebase, seen, orb);
            }
            if (k == TCKind._tk_value) {
                t.visibilities[i] = encap.read_short();
            }
        }
        return t;
    }

    /** Reads n octets in growing chunks, so a bad length ends at the stream's end, not in memory. */
    private static byte[] octets(InputStream in, int n) {
        if (n < 0) {
            throw new MARSHAL("Bad encapsulation length " + n, 0, CompletionStatus.COMPLETED_MAYBE);
        }
        // Example: n = 10000 first allocates 4096 octets and reads them, grows to 8192 and reads
        // 4096 more, then grows to 10000 and reads the last 1808.
        byte[] data = new byte[Math.min(n, 4096)];
        int done = 0;
        while (done < n) {
            if (done == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(n, 2L * data.length));
            }
            // Each pass fills the array to its end. The array only grows once it is full, so the
            // memory allocated is never more than twice what has actually been read.
            in.read_octet_array(data, done, data.length - done);
            done = data.length;
        }
        return data;
    }

    /** Reads a union discriminator of kind k as a long. */
    private static long readDiscriminator(int k, InputStream in) {
        // Unsigned kinds are widened without sign, so a ushort of 0xFFFF gives 65535. longlong and
        // ulonglong both return the signed 64-bit value, and a boolean gives 0 or 1.
        switch (k) {
        case TCKind._tk_short:
            return in.read_short();
        case TCKind._tk_ushort:
            return in.read_ushort() & 0xffff;
        case TCKind._tk_long:
            return in.read_long();
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            return in.read_ulong() & 0xffffffffL;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return in.read_longlong();
        case TCKind._tk_boolean:
            return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char:
            return in.read_char();
        case TCKind._tk_wchar:
            return in.read_wchar();
        default:
            throw new BAD_TYPECODE("Bad union discriminator kind " + k, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * The inverse of readDiscriminator: the value is narrowed to the kind's width, so 65535 for a
     * ushort goes out as the short bit pattern 0xFFFF.
     */
    private static void writeDiscriminator(int k, OutputStream out, long v) {
        switch (k) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short((short) v);
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            out.write_long((int) v);
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(v);
            break;
        case TCKind._tk_boolean:
            out.write_boolean(v != 0);
            break;
        case TCKind._tk_char:
            out.write_char((char) v);
            break;
        case TCKind._tk_wchar:
            out.write_wchar((char) v);
            break;
        default:
            throw new BAD_TYPECODE("Bad union discriminator kind " + k, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Decodes a label Any to the same long that readDiscriminator gives for a stream value, so
     * labels and discriminators compare as plain numbers. Callers skip the default member, because
     * its octet label has no discriminator kind.
     */
    private static long labelValue(Any label) {
        return readDiscriminator(discriminatorKind(label.type()), label.create_input_stream());
    }

    /** Copies one value of the type tc from in to out. */
    public static void copyValue(TypeCode tc, InputStream in, OutputStream out) {
        try {
            walk(tc, in, out, null);
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Reads one value of the type tc from each stream and tells whether they are equal. */
    static boolean equalValue(TypeCode tc, InputStream a, InputStream b) {
        try {
            return walk(tc, a, null, b);
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Reads one value of the type tc from in and writes it to out; with no out, reads the same
     * value from other instead and returns whether the two are equal.
     */
    private static boolean walk(TypeCode tc, InputStream in, OutputStream out, InputStream other)
        throws BadKind, Bounds {
        // In copy mode each case reads from in, writes to out and returns true without touching
        // other. In compare mode it reads the same item from in and from other and stops at the
        // first difference, which leaves both streams partly read.
        tc = real(tc);
        int k = tc.kind().value();
        switch (k) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return true;
        case TCKind._tk_short:
        case TCKind._tk_ushort: {
            short v = in.read_short();
            if (out != null) {
                out.write_short(v);
            }
            // The signed and unsigned kinds of one width share a case because their bits are
            // copied or compared unchanged.
            return out != null || v == other.read_short();
        }
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum: {
            int v = in.read_long();
            if (out != null) {
                out.write_long(v);
            }
            return out != null || v == other.read_long();
        }
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong: {
            long v = in.read_longlong();
            if (out != null) {
                out.write_longlong(v);
            }
            return out != null || v == other.read_longlong();
        }
        case TCKind._tk_float: {
            float v = in.read_float();
            if (out != null) {
                out.write_float(v);
            }
            // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
            return out != null || Float.compare(v, other.read_float()) == 0;
        }
        case TCKind._tk_double: {
            double v = in.read_double();
            if (out != null) {
                out.write_double(v);
            }
            return out != null || Double.compare(v, other.read_double()) == 0;
        }
        case TCKind._tk_boolean: {
            boolean v = in.read_boolean();
            if (out != null) {
                out.write_boolean(v);
            }
            return out != null || v == other.read_boolean();
        }
        case TCKind._tk_char: {
            char v = in.read_char();
            if (out != null) {
                out.write_char(v);
            }
            return out != null || v == other.read_char();
        }
        case TCKind._tk_wchar: {
            char v = in.read_wchar();
            if (out != null) {
                out.write_wchar(v);
            }
            return out != null || v == other.read_wchar();
        }
        case TCKind._tk_octet: {
            byte v = in.read_octet();
            if (out != null) {
                out.write_octet(v);
            }
            return out != null || v == other.read_octet();
        }
        case TCKind._tk_fixed: {
            // A fixed value takes digits/2 + 1 octets of packed decimal digits plus the sign; for
            // example, 5 digits take 3 octets.
            for (int i = tc.fixed_digits() / 2; i >= 0; i--) {
                if (!walk(primitives[TCKind._tk_octet], in, out, other)) {
                    return false;
                }
            }
            return true;
        }
        case TCKind._tk_string: {
            String v = in.read_string();
            if (out != null) {
                out.write_string(v);
            }
            return out != null || v.equals(other.read_string());
        }
        case TCKind._tk_wstring: {
            String v = in.read_wstring();
            if (out != null) {
                out.write_wstring(v);
            }
            return out != null || v.equals(other.read_wstring());
        }
        case TCKind._tk_objref: {
            org.omg.CORBA.Object v = in.read_Object();
            if (out != null) {
                out.write_Object(v);
                return true;
            }
            org.omg.CORBA.Object o = other.read_Object();
            // Object references compare by _is_equivalent, not by the identity of the local
            // objects; two nulls count as equal.
            return (v == null) ? o == null : o != null && v._is_equivalent(o);
        }
        case TCKind._tk_TypeCode: {
            TypeCode v = in.read_TypeCode();
            if (out != null) {
                out.write_TypeCode(v);
            }
            return out != null || v.equal(other.read_TypeCode());
        }
        case TCKind._tk_any: {
            // An any carries its TypeCode inline. In compare mode the two TypeCodes must be equal
            // before the values they describe are compared.
            TypeCode t = in.read_TypeCode();
            if (out != null) {
                out.write_TypeCode(t);
            } else if (!t.equal(other.read_TypeCode())) {
                return false;
            }
            return walk(t, in, out, other);
        }
        case TCKind._tk_Principal: {
            org.omg.CORBA.Principal v = in.read_Principal();
            if (out != null) {
                out.write_Principal(v);
            }
            return out != null || Arrays.equals(v.name(), other.read_Principal().name());
        }
        case TCKind._tk_except:
            // An exception value begins with its repository id string, which is copied or
            // compared, then falls through to the members exactly as a struct does.
            if (!walk(primitives[TCKind._tk_string], in, out, other)) {
                return false;
            }
            // members follow the repository id as in a struct
        case TCKind._tk_struct:
            for (int i = 0; i < tc.member_count(); i++) {
                if (!walk(tc.member_type(i), in, out, other)) {
                    return false;
                }
            }
            return true;
        case TCKind._tk_union: {
            // The discriminator is read as a long of its unaliased kind, then the member whose
            // label decodes to that value is chosen. Example: with labels 1 and 2 and a default at
            // index 2, a discriminator of 5 selects member 2.
            int dk = discriminatorKind(tc.discriminator_type());
            long v = readDiscriminator(dk, in);
            if (out != null) {
                writeDiscriminator(dk, out, v);
            } else if (v != readDiscriminator(dk, other)) {
                return false;
            }
            int m = tc.default_index();
            for (int i = 0; i < tc.member_count(); i++) {
                if (i != tc.default_index() && labelValue(tc.member_label(i)) == v) {
                    m = i;
                    break;
                }
            }
            // m stays -1 only when no label matches and the union has no default. The value is
            // then the discriminator alone and nothing more is read.
            return m < 0 || walk(tc.member_type(m), in, out, other);
        }
        case TCKind._tk_sequence:
        case TCKind._tk_array: {
            // Arrays take their fixed count from the TypeCode, while sequences read theirs from
            // the stream. A count that is negative as an int, or above a non-zero bound, is
            // rejected before any element is read.
            int n = tc.length();
            if (k == TCKind._tk_sequence) {
                int bound = n;
                n = in.read_ulong();
                if (n < 0 || bound > 0 && n > bound) {
                    throw new MARSHAL("Sequence length " + n + " over its bound " + bound, 0,
                        CompletionStatus.COMPLETED_MAYBE);
                }
                if (out != null) {
                    out.write_ulong(n);
                } else if (n != other.read_ulong()) {
                    return false;
                }
            }
            TypeCode element = tc.content_type();
            for (int i = 0; i < n; i++) {
                if (!walk(element, in, out, other)) {
                    return false;
                }
            }
            return true;
        }
        case TCKind._tk_alias:
            return walk(tc.content_type(), in, out, other);
        default:
            // Kinds without a case here, such as long double, value, value box and native, cannot
            // be walked.
            throw new NO_IMPLEMENT("No marshalling for TypeCode kind " + k, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
