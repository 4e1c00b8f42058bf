// Stand-in for the game client's UI (stubs/, see README): not the real client.
package standin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One page or HUD as the client holds it: the element tree from the .ui documents, values and bindings. */
public class UiScreen {
    static final class Element {
        final String kind;
        final String id;
        final Map<String, Object> props = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();

        Element(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }

    private final String owner;
    private final String channel;
    private final Element root = new Element("Root", null);
    private final List<Bound> bindings = new ArrayList<>();

    /** A binding and the element its selector named when it arrived. */
    private record Bound(Element element, UIEventBuilder.Binding binding) {
    }

    public UiScreen(String owner, String channel) {
        this.owner = owner;
        this.channel = channel;
    }

    private void print(String text) {
        Console.print("[" + owner + "] " + text);
    }

    /** Applies the commands in order, then keeps the bindings. */
    public void apply(UICommandBuilder commands, UIEventBuilder events, boolean clearBindings) {
        for (UICommandBuilder.Command c : commands.getCommands()) {
            switch (c.type()) {
                case APPEND -> {
                    Element doc = load((String) c.value());
                    Element target = c.selector() == null ? root : resolve(c.selector());
                    if (doc != null && target != null) target.children.add(doc);
                }
                case APPEND_INLINE -> {
                    Element target = resolve(c.selector());
                    if (target != null) target.children.add(parse((String) c.value(), "inline markup"));
                }
                case CLEAR -> {
                    Element target = resolve(c.selector());
                    if (target != null) target.children.clear();
                }
                case SET -> {
                    int dot = c.selector().lastIndexOf('.');
                    Element target = resolve(c.selector().substring(0, dot));
                    if (target != null) {
                        target.props.put(c.selector().substring(dot + 1), c.value());
                        print(channel + ": " + c.selector() + " = " + c.value());
                    }
                }
            }
        }
        if (clearBindings) bindings.clear();
        if (events != null) {
            for (UIEventBuilder.Binding b : events.getBindings()) {
                Element e = resolve(b.selector());
                if (e != null) bindings.add(new Bound(e, b));
            }
        }
    }

    /** The data a click on that element sends, null when it has no Activating binding, empty when it is unknown or hidden. */
    public Map<String, String> click(String selector) {
        return dataOf(CustomUIEventBindingType.Activating, selector);
    }

    /** Sets the element's value; returns the data of its ValueChanged binding, or null. */
    public Map<String, String> type(String selector, String text) {
        Element e = shown(selector);
        if (e == null) return null;
        e.props.put("Value", text);
        return dataOf(CustomUIEventBindingType.ValueChanged, selector);
    }

    /** The element, or null (with an error) when it is unknown or it or a parent is not visible. */
    private Element shown(String selector) {
        Element e = resolve(selector);
        if (e != null && !visible(root, e)) {
            print("ui error: " + selector + " is not visible");
            return null;
        }
        return e;
    }

    private static boolean visible(Element scope, Element target) {
        for (Element c : scope.children) {
            if (c == target || visible(c, target)) return !"false".equals(String.valueOf(c.props.get("Visible")));
        }
        return false;
    }

    private Map<String, String> dataOf(CustomUIEventBindingType type, String selector) {
        Element e = type == CustomUIEventBindingType.Activating ? shown(selector) : resolve(selector);
        if (e == null) return Map.of();
        for (int i = bindings.size() - 1; i >= 0; i--) {
            UIEventBuilder.Binding b = bindings.get(i).binding();
            if (b.type() != type || bindings.get(i).element() != e) continue;
            Map<String, String> data = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : b.data().getValues().entrySet()) {
                data.put(entry.getKey(), entry.getKey().startsWith("@") ? valueOf(entry.getValue()) : entry.getValue());
            }
            return data;
        }
        return null;
    }

    /** The current value of "selector.Property", "" when unset. */
    public String valueOf(String selectorAndProperty) {
        int dot = selectorAndProperty.lastIndexOf('.');
        Element e = resolve(selectorAndProperty.substring(0, dot));
        Object v = e == null ? null : e.props.get(selectorAndProperty.substring(dot + 1));
        return v == null ? "" : String.valueOf(v);
    }

    /** Every element that has an id or a value, named by a selector that reaches it, with its values. */
    public void dump() {
        dump(root, "", "");
    }

    private void dump(Element e, String path, String scope) {
        for (int i = 0; i < e.children.size(); i++) {
            Element c = e.children.get(i);
            String name = c.id == null ? path + "[" + i + "]" : (find(root, c.id) == c ? "" : scope + " ") + "#" + c.id;
            if (c.id != null || !c.props.isEmpty()) print(channel + " screen: " + name + " " + c.kind + " " + c.props);
            dump(c, name, c.id == null && name.startsWith("#") ? name : scope);
        }
    }

    /** "#A[1][2] #B": B searched below A's second child's third child. Prints an error when it fails. */
    Element resolve(String selector) {
        Element scope = root;
        for (String part : selector.trim().split("\\s+")) {
            int bracket = part.indexOf('[');
            String id = (bracket < 0 ? part : part.substring(0, bracket)).substring(1);
            Element found = find(scope, id);
            if (found == null) {
                print("ui error: unknown id #" + id + " in selector " + selector);
                return null;
            }
            while (bracket >= 0) {
                int close = part.indexOf(']', bracket);
                int index = Integer.parseInt(part.substring(bracket + 1, close));
                if (index >= found.children.size()) {
                    print("ui error: no child [" + index + "] in selector " + selector);
                    return null;
                }
                found = found.children.get(index);
                bracket = part.indexOf('[', close);
            }
            scope = found;
        }
        return scope;
    }

    private static Element find(Element scope, String id) {
        for (Element c : scope.children) {
            if (id.equals(c.id)) return c;
            Element deeper = find(c, id);
            if (deeper != null) return deeper;
        }
        return null;
    }

    private Element load(String path) {
        String full = "Common/UI/Custom/" + path;
        try (InputStream in = UiScreen.class.getClassLoader().getResourceAsStream(full)) {
            if (in == null) {
                print("ui error: missing document " + path);
                return null;
            }
            if (root.children.isEmpty() && channel.equals("ui")) print("page " + path + " opened");
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), path);
        } catch (IOException e) {
            print("ui error: cannot read document " + path);
            return null;
        }
    }

    // ---- a parser for the .ui markup: Kind #Id { Prop: value; Child { ... } } ----

    private static Element parse(String text, String source) {
        Parser p = new Parser(text, source);
        Element e = p.element();
        return e;
    }

    private static final class Parser {
        private final String s;
        private final String source;
        private int pos;

        Parser(String s, String source) {
            this.s = s;
            this.source = source;
        }

        private void skip() {
            while (pos < s.length()) {
                if (Character.isWhitespace(s.charAt(pos))) pos++;
                else if (s.startsWith("//", pos)) while (pos < s.length() && s.charAt(pos) != '\n') pos++;
                else break;
            }
        }

        private String word() {
            skip();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
            if (start == pos) throw new IllegalArgumentException(source + ": name expected at " + pos);
            return s.substring(start, pos);
        }

        private void expect(char c) {
            skip();
            if (pos >= s.length() || s.charAt(pos) != c) throw new IllegalArgumentException(source + ": '" + c + "' expected at " + pos);
            pos++;
        }

        Element element() {
            String kind = word();
            skip();
            String id = null;
            if (s.charAt(pos) == '#') {
                pos++;
                id = word();
            }
            Element e = new Element(kind, id);
            expect('{');
            while (true) {
                skip();
                if (s.charAt(pos) == '}') {
                    pos++;
                    return e;
                }
                int mark = pos;
                String name = word();
                skip();
                if (s.charAt(pos) == ':') {
                    pos++;
                    e.props.put(name, value());
                } else {
                    pos = mark;
                    e.children.add(element());
                }
            }
        }

        private String value() {
            skip();
            int start = pos;
            int depth = 0;
            boolean quoted = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '"' && (pos == 0 || s.charAt(pos - 1) != '\\')) quoted = !quoted;
                else if (!quoted && c == '(') depth++;
                else if (!quoted && c == ')') depth--;
                else if (!quoted && depth == 0 && c == ';') break;
                pos++;
            }
            String v = s.substring(start, pos).trim();
            pos++;
            return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
        }
    }
}
