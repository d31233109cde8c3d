/*
 * Builds the Windows jump list through COM, calling shell interfaces by vtable slot through JNA.
 * updateAll initialises COM on the calling thread and creates a custom destination list. It begins
 * a list, adds one category per map entry filled with shell links, and commits. Each link launches
 * the current executable with an action's arguments and shows the action's name as its title.
 * Links reach the list through a small COM object array built in Java whose callbacks serve them.
 * Both update methods are synchronized, and nothing happens unless the jpackage.app-path property
 * is set.
 */
package beldavex.rescreen.platform.taskbar.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import beldavex.rescreen.platform.taskbar.TaskbarAction;
import beldavex.rescreen.platform.taskbar.TaskbarManager;

/**
 * Windows Jump List (custom categories) support using COM.
 * Uses the ICustomDestinationList interface to populate the taskbar context menu.
 */
public class WindowsTaskbar implements TaskbarManager.ITaskbarImpl {
    /**
     * Context flag asking CoCreateInstance for an in-process server.
     */
    private static final int CLSCTX_INPROC_SERVER = 1;

    /**
     * Class and interface ids for the COM objects created or queried below. IID_IUnknown and
     * IID_IObjectArray are also the only ids the Java-built array answers to.
     */
    private static final Guid.GUID CLSID_DestinationList = new Guid.GUID("{77F10CF0-3DB5-4966-B520-B7C54FD35ED6}");
    private static final Guid.GUID CLSID_ShellLink = new Guid.GUID("{00021401-0000-0000-C000-000000000046}");
    private static final Guid.GUID IID_ICustomDestinationList = new Guid.GUID("{6332DEBF-87B5-4670-90C0-5E57B408A49E}");
    private static final Guid.GUID IID_IShellLinkW = new Guid.GUID("{000214F9-0000-0000-C000-000000000046}");
    private static final Guid.GUID IID_IObjectArray = new Guid.GUID("{92CA9DCD-5622-4BBA-A805-5E9F541BD8C9}");
    private static final Guid.GUID IID_IPropertyStore = new Guid.GUID("{886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99}");
    private static final Guid.GUID IID_IUnknown = new Guid.GUID("{00000000-0000-0000-C000-000000000046}");

    /**
     * Empty, and SetAppID on the destination list is never called, so the list applies to the
     * process's own app id.
     */
    @Override
    public void setAppId(String appId) {
    }

    @Override
    public synchronized void updateCategory(String categoryName, List<TaskbarAction> actions) {
        // A null list becomes an empty map, which updateAll commits as an empty list, removing
        // every custom category. Unlike the manager, this replaces all categories instead of
        // merging.
        updateAll(actions == null ? java.util.Map.of() : java.util.Map.of(categoryName, actions));
    }

    /**
     * True only when the jpackage.app-path property is set. updateAll skips all work otherwise,
     * for example when the process is started directly by java.
     */
    private boolean isJpackage() {
        return System.getProperty("jpackage.app-path") != null;
    }

    @Override
    public synchronized void updateAll(java.util.Map<String, List<TaskbarAction>> categories) {
        if (!isJpackage()) return;
        
        boolean coInitialized = false;
        try {
            // 2 = COINIT_APARTMENTTHREADED
            WinNT.HRESULT initHr = Ole32.INSTANCE.CoInitializeEx(null, 2);
            // -2147417850 = RPC_E_CHANGED_MODE (COM already initialized in another mode)
            if (COMUtils.SUCCEEDED(initHr) || initHr.intValue() == -2147417850) {
                // CoUninitialize runs in finally only if this call itself initialised COM. When
                // the thread already uses another mode, or on any other failure code, work
                // continues with nothing to uninitialise.
                coInitialized = COMUtils.SUCCEEDED(initHr);
            }

            ICustomDestinationList destList = createDestList();
            // The early return still passes through the outer finally, which balances
            // CoInitializeEx.
            if (destList == null) return;

            try {
                PointerByReference removedObjects = new PointerByReference();
                WinDef.UINTByReference minSlots = new WinDef.UINTByReference();
                // BeginList must come before AppendCategory and CommitList. It fills the minimum
                // slot count and an IObjectArray of items the user removed.
                WinNT.HRESULT hr = destList.BeginList(minSlots, IID_IObjectArray, removedObjects);
                if (!COMUtils.SUCCEEDED(hr)) return;

                // The removed-items array's reference is released at once; its contents are not
                // read.
                if (removedObjects.getValue() != null) {
                    Unknown unk = new Unknown(removedObjects.getValue());
                    unk.Release();
                }

                // With no categories the list is committed empty, clearing the previous custom
                // categories.
                if (categories.isEmpty()) {
                    destList.CommitList();
                    return;
                }

                // Resolved once and shared by every link in every category.
                Path executablePath = getCurrentExecutable();

                for (java.util.Map.Entry<String, List<TaskbarAction>> entry : categories.entrySet()) {
                    List<IShellLinkW> links = new ArrayList<>();
                    for (TaskbarAction action : entry.getValue()) {
                        // A link that cannot be created is skipped, and one that throws during
                        // setup is released and left out. So a category can hold fewer links than
                        // actions.
                        IShellLinkW link = createShellLink();
                        if (link == null) continue;
                        try {
                            link.SetPath(executablePath.toAbsolutePath().toString());
                            link.SetArguments(action.arguments());
                            link.SetDescription(action.description());
                            if (action.iconPath() != null) {
                                link.SetIconLocation(action.iconPath(), 0);
                            }

                            // The action name goes into the link's title property, separate from
                            // the description set above.
                            IPropertyStore store = link.queryInterface(IPropertyStore.class);
                            if (store != null) {
                                PropsysLib.PROPVARIANT var = new PropsysLib.PROPVARIANT();
                                var.vt = 31; // VT_LPWSTR
                                var.u.setValue(action.name());
                                // write() copies the Java fields into native memory before the
                                // structure is passed to SetValue.
                                var.write();
                                store.SetValue(PropsysLib.PKEY_Title, var);
                                // Commit saves the property into the link before this method drops
                                // the store's reference.
                                store.Commit();
                                store.Release();
                            }
                            links.add(link);
                        } catch (Exception e) {
                            link.Release();
                        }
                    }

                    // Wraps the links that survived setup as an IObjectArray. An empty list still
                    // yields an array, whose GetCount reports 0.
                    ComObjectArray customArray = new ComObjectArray(links);
                    destList.AppendCategory(new WString(entry.getKey()), customArray.getPointer());
                    // Drops this method's own reference to each link once the category has been
                    // appended.
                    for(IShellLinkW link : links) link.Release();
                    // Native code reached customArray, its vtable and its callbacks only through a
                    // raw pointer. This keeps them reachable, and so not collected, until
                    // AppendCategory and the releases are done.
                    java.lang.ref.Reference.reachabilityFence(customArray);
                }

                destList.CommitList();
            } finally {
                // Runs on every path after the list was created, including the early returns
                // above.
                destList.Release();
            }
        } catch (Exception e) {
            // Any exception is only printed; the caller never sees it.
            e.printStackTrace();
        } finally {
            if (coInitialized) {
                Ole32.INSTANCE.CoUninitialize();
            }
        }
    }

    /**
     * Tries sources in order: the jpackage app path, then an .exe that started the process and
     * whose name lacks java. Next comes the first .exe in the folder above java.home that is
     * neither an uninstaller nor java. The last resort is javaw.exe under java.home/bin.
     */
    private Path getCurrentExecutable() {
        String jpackagePath = System.getProperty("jpackage.app-path");
        if (jpackagePath != null) {
            return Paths.get(jpackagePath);
        }

        // Look for an EXE in the command that isn't java.exe
        Optional<String> cmd = ProcessHandle.current().info().command();
        if (cmd.isPresent()) {
            Path p = Paths.get(cmd.get());
            // For example, java.exe and javaw.exe are rejected because their names contain java,
            // while a launcher named app.exe is accepted.
            String name = p.getFileName().toString().toLowerCase();
            if (name.endsWith(".exe") && !name.contains("java")) {
                return p;
            }
        }

        // Fallback: look for a launcher EXE next to the bundled runtime
        try {
            Path javaHome = Paths.get(System.getProperty("java.home"));
            // Files.list gives no defined order, so with several candidate .exe files the one
            // returned is whichever the stream yields first.
            Path appRoot = javaHome.getParent();
            if (appRoot != null) {
                try (var stream = Files.list(appRoot)) {
                    Path exe = stream
                            .filter(f -> f.toString().toLowerCase().endsWith(".exe"))
                            .filter(f -> !f.getFileName().toString().toLowerCase().contains("uninstall"))
                            .filter(f -> !f.getFileName().toString().toLowerCase().contains("java"))
                            .findFirst()
                            .orElse(null);
                    if (exe != null) return exe;
                }
            }
        } catch (Exception ignored) {}

        return Paths.get(System.getProperty("java.home"), "bin", "javaw.exe");
    }

    /**
     * Returns a wrapper holding one reference, which the caller must Release, or null if creation
     * failed.
     */
    private ICustomDestinationList createDestList() {
        PointerByReference p = new PointerByReference();
        WinNT.HRESULT hr = Ole32.INSTANCE.CoCreateInstance(CLSID_DestinationList, null, CLSCTX_INPROC_SERVER, IID_ICustomDestinationList, p);
        return COMUtils.SUCCEEDED(hr) ? new ICustomDestinationList(p.getValue()) : null;
    }

    /**
     * Same as createDestList: one owned reference, or null on failure.
     */
    private IShellLinkW createShellLink() {
        PointerByReference p = new PointerByReference();
        WinNT.HRESULT hr = Ole32.INSTANCE.CoCreateInstance(CLSID_ShellLink, null, CLSCTX_INPROC_SERVER, IID_IShellLinkW, p);
        return COMUtils.SUCCEEDED(hr) ? new IShellLinkW(p.getValue()) : null;
    }

    /**
     * Calls ICustomDestinationList methods by vtable index. Slots 0 to 2 belong to IUnknown, so
     * SetAppID is 3, BeginList 4, AppendCategory 5 and CommitList 8. Each call passes the object
     * pointer as the first argument.
     */
    public static class ICustomDestinationList extends Unknown {
        public ICustomDestinationList(Pointer p) { super(p); }
        public WinNT.HRESULT SetAppID(WString pszAppID) {
            return (WinNT.HRESULT) _invokeNativeObject(3, new Object[]{getPointer(), pszAppID}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT BeginList(WinDef.UINTByReference pcMinSlots, Guid.GUID riid, PointerByReference ppv) {
            return (WinNT.HRESULT) _invokeNativeObject(4, new Object[]{getPointer(), pcMinSlots, riid, ppv}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT AppendCategory(WString pszCategory, Pointer ppv) {
            return (WinNT.HRESULT) _invokeNativeObject(5, new Object[]{getPointer(), pszCategory, ppv}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT CommitList() {
            return (WinNT.HRESULT) _invokeNativeObject(8, new Object[]{getPointer()}, WinNT.HRESULT.class);
        }
    }

    /**
     * Same pattern for the shell link: each setter calls its vtable slot and passes strings as
     * wide strings.
     */
    public static class IShellLinkW extends Unknown {
        public IShellLinkW(Pointer p) { super(p); }
        public WinNT.HRESULT SetPath(String pszFile) {
            return (WinNT.HRESULT) _invokeNativeObject(20, new Object[]{getPointer(), new WString(pszFile)}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT SetDescription(String pszName) {
            return (WinNT.HRESULT) _invokeNativeObject(7, new Object[]{getPointer(), new WString(pszName)}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT SetArguments(String pszArgs) {
            return (WinNT.HRESULT) _invokeNativeObject(11, new Object[]{getPointer(), new WString(pszArgs)}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT SetIconLocation(String pszIconPath, int iIcon) {
            return (WinNT.HRESULT) _invokeNativeObject(17, new Object[]{getPointer(), new WString(pszIconPath), iIcon}, WinNT.HRESULT.class);
        }
        /**
         * Calls slot 0, IUnknown's QueryInterface, with IID_IPropertyStore. Returns a wrapper
         * owning one reference, or null on failure.
         */
        public IPropertyStore queryInterface(Class<IPropertyStore> cls) {
            PointerByReference ppv = new PointerByReference();
            Guid.REFIID refiid = new Guid.REFIID(IID_IPropertyStore.getPointer());
            WinNT.HRESULT hr = (WinNT.HRESULT) _invokeNativeObject(0, new Object[]{getPointer(), refiid, ppv}, WinNT.HRESULT.class);
            return COMUtils.SUCCEEDED(hr) ? new IPropertyStore(ppv.getValue()) : null;
        }
    }

    /**
     * SetValue is slot 6 and Commit is slot 7 of the property store.
     */
    public static class IPropertyStore extends Unknown {
        public IPropertyStore(Pointer p) { super(p); }
        public WinNT.HRESULT SetValue(PropsysLib.PROPERTYKEY key, PropsysLib.PROPVARIANT propvar) {
            return (WinNT.HRESULT) _invokeNativeObject(6, new Object[]{getPointer(), key, propvar}, WinNT.HRESULT.class);
        }
        public WinNT.HRESULT Commit() {
            return (WinNT.HRESULT) _invokeNativeObject(7, new Object[]{getPointer()}, WinNT.HRESULT.class);
        }
    }

    /**
     * Holds native structure layouts for setting the title. INSTANCE loads propsys when the
     * interface is first initialised, for example on the first use of PKEY_Title.
     */
    public interface PropsysLib extends Library {
        PropsysLib INSTANCE = Native.load("propsys", PropsysLib.class);
        /**
         * Title property key: a format id plus property id 2.
         */
        PROPERTYKEY PKEY_Title = new PROPERTYKEY("{F29F85E0-4FF9-1068-AB91-08002B27B3D9}", 2);

        /**
         * Field order must match the native PROPERTYKEY layout, a GUID followed by a DWORD.
         */
        class PROPERTYKEY extends Structure {
            public Guid.GUID fmtid;
            public WinDef.DWORD pid;
            public PROPERTYKEY(String guidStr, int id) {
                fmtid = new Guid.GUID(guidStr);
                pid = new WinDef.DWORD(id);
            }
            @Override protected List<String> getFieldOrder() { return List.of("fmtid", "pid"); }
        }
        /**
         * Mirrors PROPVARIANT: a type tag, three reserved shorts, then the value union.
         */
        class PROPVARIANT extends Structure {
            public short vt, wReserved1, wReserved2, wReserved3;
            public VariantValue u;
            @Override protected List<String> getFieldOrder() { return List.of("vt", "wReserved1", "wReserved2", "wReserved3", "u"); }
            public static class VariantValue extends Union {
                public WString pwszVal;
                /**
                 * setType tells JNA which union member to write, so write() emits the string
                 * pointer.
                 */
                public void setValue(String val) {
                    pwszVal = new WString(val);
                    setType(WString.class);
                }
            }
        }
    }

    /**
     * Minimal IObjectArray implemented in Java: a native struct whose only field points to a table
     * of five callbacks. This lets native code call GetCount and GetAt on it. The vtable and
     * callbacks are held in fields so they stay reachable as long as the object does.
     */
    public static class ComObjectArray {
        private final ComObject object;
        private final List<IShellLinkW> items;
        private final VTable vtable;

        public ComObjectArray(List<IShellLinkW> items) {
            this.items = items;
            vtable = new VTable();
            vtable.QueryInterface = new QueryInterfaceCallback(this);
            vtable.AddRef = new AddRefCallback();
            vtable.Release = new ReleaseCallback();
            vtable.GetCount = new GetCountCallback(this);
            vtable.GetAt = new GetAtCallback(this);
            // Copies the callback pointers into native memory, so every slot must be filled before
            // this call.
            vtable.write();

            object = new ComObject();
            // The object's first and only field is its vtable pointer, the layout COM expects of
            // any interface pointer.
            object.lpVtbl = vtable.getPointer();
            object.write();
        }

        public Pointer getPointer() { return object.getPointer(); }

        public static class ComObject extends Structure {
            public Pointer lpVtbl;
            @Override protected List<String> getFieldOrder() { return List.of("lpVtbl"); }
        }

        public static class VTable extends Structure {
            public StdCallLibrary.StdCallCallback QueryInterface;
            public StdCallLibrary.StdCallCallback AddRef;
            public StdCallLibrary.StdCallCallback Release;
            public StdCallLibrary.StdCallCallback GetCount;
            public StdCallLibrary.StdCallCallback GetAt;
            /**
             * Order must match IObjectArray's vtable: IUnknown's three methods, then GetCount and
             * GetAt.
             */
            @Override protected List<String> getFieldOrder() {
                return Arrays.asList("QueryInterface", "AddRef", "Release", "GetCount", "GetAt");
            }
        }

        private static class QueryInterfaceCallback implements StdCallLibrary.StdCallCallback {
            public QueryInterfaceCallback(ComObjectArray parent) { }
            /**
             * Answers only IUnknown and IObjectArray, handing back the same pointer without
             * AddRef. Any other id gets E_NOINTERFACE and a cleared out pointer. Ids are compared
             * as GUID strings.
             */
            public WinNT.HRESULT invoke(Pointer thisPtr, Guid.GUID.ByReference refiid, PointerByReference ppvObject) {
                if (refiid == null || ppvObject == null) return new WinNT.HRESULT(-2147467261); // E_POINTER
                if (refiid.toGuidString().equals(IID_IUnknown.toGuidString()) || refiid.toGuidString().equals(IID_IObjectArray.toGuidString())) {
                    ppvObject.setValue(thisPtr);
                    return WinNT.S_OK;
                }
                ppvObject.setValue(null);
                return new WinNT.HRESULT(-2147467262); // E_NOINTERFACE
            }
        }

        /**
         * Both always return 1 and free nothing; the object's lifetime follows the Java
         * ComObjectArray, not these counts.
         */
        private static class AddRefCallback implements StdCallLibrary.StdCallCallback { public int invoke(Pointer thisPtr) { return 1; } }
        private static class ReleaseCallback implements StdCallLibrary.StdCallCallback { public int invoke(Pointer thisPtr) { return 1; } }

        private static class GetCountCallback implements StdCallLibrary.StdCallCallback {
            private final ComObjectArray parent;
            public GetCountCallback(ComObjectArray parent) { this.parent = parent; }
            public WinNT.HRESULT invoke(Pointer thisPtr, WinDef.UINTByReference pcObjects) {
                if (pcObjects == null) return new WinNT.HRESULT(-2147467261); // E_POINTER
                // Reports only the links that survived setup; for example, 3 actions with one
                // failed link give 2.
                pcObjects.setValue(new WinDef.UINT(parent.items.size()));
                return WinNT.S_OK;
            }
        }

        private static class GetAtCallback implements StdCallLibrary.StdCallCallback {
            private final ComObjectArray parent;
            public GetAtCallback(ComObjectArray parent) { this.parent = parent; }
            public WinNT.HRESULT invoke(Pointer thisPtr, int uiIndex, Guid.GUID.ByReference riid, PointerByReference ppv) {
                // An out-of-range index gives E_INVALIDARG. Otherwise the call goes to the link's
                // own QueryInterface with the requested id, which fills ppv and adds a reference
                // for the caller.
                if (uiIndex < 0 || uiIndex >= parent.items.size()) return new WinNT.HRESULT(-2147024809); // E_INVALIDARG
                IShellLinkW item = parent.items.get(uiIndex);
                Guid.REFIID refiid = new Guid.REFIID(riid.getPointer());
                return item.QueryInterface(refiid, ppv);
            }
        }
    }
}
