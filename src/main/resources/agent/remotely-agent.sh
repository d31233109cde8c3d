#!/bin/sh
# Stand-in for "remotely-agent", the maker's agent binary that RemoteAgentManager uploads from the classpath
# (/agent/...) to ~/.remotely/bin/remotely-agent on an SSH host; the binary cannot be had. This POSIX sh script does
# what the program asks of it with what a Linux host has: coreutils, find, awk, setsid, unzip, curl or wget (and
# python3, when present, for CurseForge fingerprints only).
#   version                                     prints the agent version RemoteAgentManager expects
#   lifecycle-start --dir D --command C         runs C in D detached: its input a FIFO, its output a log
#   lifecycle-stop --dir D --timeout S          sends "stop", waits up to S seconds, then ends the process group
#   lifecycle-send --dir D --command C          writes C as one line to the running server's input
#   lifecycle-console --dir D                   follows the output of each run; lines typed go to the server
#   index --dir D --out F --format json [--with-meta] [--with-fp] [--with-icons]
#                                               writes {generatedAt, instancePath, resources:[...]} to F
#   fetch --manifest F                          downloads {"targetDir", "files":[{path, url, sha1}]}; prints done
#   modpack-install --spec F                    installs an InstanceManager.ModpackSpec; prints complete
#   extract-curseforge-manifest --manifest ZIP  prints the zip's manifest.json
#   check-zip-type --zip ZIP                    prints mrpack, curseforge or archive
# A run's state lives in ~/.remotely/lifecycle/<cksum of D>/: in (FIFO), console.log, pid, exit.
set -u
VERSION=1.1.0
US=$(printf '\037')

die() { echo "Error: $*" >&2; exit 1; }

SUB=${1:-}
[ $# -gt 0 ] && shift
DIR='' COMMAND='' TIMEOUT=180 OUT='' MANIFEST='' SPEC='' ZIP='' WITH_META='' WITH_FP='' WITH_ICONS=''
while [ $# -gt 0 ]; do
    case $1 in
        --dir) DIR=${2?}; shift ;;
        --command) COMMAND=${2?}; shift ;;
        --timeout) TIMEOUT=${2?}; shift ;;
        --out) OUT=${2?}; shift ;;
        --format) [ "${2?}" = json ] || die "only --format json is supported"; shift ;;
        --manifest) MANIFEST=${2?}; shift ;;
        --spec) SPEC=${2?}; shift ;;
        --zip) ZIP=${2?}; shift ;;
        --with-meta) WITH_META=1 ;;
        --with-fp) WITH_FP=1 ;;
        --with-icons) WITH_ICONS=1 ;;
        *) die "unknown option $1" ;;
    esac
    shift
done

# --- Server lifecycle ---

state() {
    [ -n "$DIR" ] || die "--dir is required"
    [ -d "$DIR" ] || die "no such directory: $DIR"
    DIR=$(cd "$DIR" && pwd -P)
    ST="$HOME/.remotely/lifecycle/$(printf '%s' "$DIR" | cksum | cut -d' ' -f1)"
    mkdir -p "$ST"
}

running() { [ -f "$ST/pid" ] && kill -0 "$(cat "$ST/pid" 2>/dev/null)" 2>/dev/null; }

lifecycle_start() {
    state
    [ -n "$COMMAND" ] || die "--command is required"
    running && die "the server is already running"
    rm -f "$ST/in" "$ST/pid" "$ST/exit"
    mkfifo "$ST/in" && : > "$ST/console.log" || die "cannot prepare $ST"
    # A session of its own outlives this SSH channel; the FIFO held open read-write never reaches end of file
    setsid sh -c 'echo $$ > "$1/pid"; cd "$2" || exit 1; exec 3<>"$1/in"; sh -c "$3" <&3 >>"$1/console.log" 2>&1
        echo $? > "$1/exit"; rm -f "$1/pid"' agent "$ST" "$DIR" "$COMMAND" </dev/null >/dev/null 2>&1 &
    i=0
    while [ ! -f "$ST/pid" ] && [ ! -f "$ST/exit" ] && [ $i -lt 100 ]; do sleep 0.1; i=$((i + 1)); done
    sleep 0.3
    running || die "the server did not start: $(tail -n 5 "$ST/console.log")"
}

lifecycle_send() {
    state
    running || die "Server Not Running"
    printf '%s\n' "$COMMAND" > "$ST/in"
}

lifecycle_stop() {
    state
    running || return 0
    pid=$(cat "$ST/pid")
    printf 'stop\n' > "$ST/in"
    i=0
    while running && [ $i -lt $((TIMEOUT * 10)) ]; do sleep 0.1; i=$((i + 1)); done
    if running; then
        kill -TERM -- "-$pid" 2>/dev/null
        sleep 5
        kill -KILL -- "-$pid" 2>/dev/null
        rm -f "$ST/pid"
    fi
}

lifecycle_console() {
    state
    exec 3<&0
    while IFS= read -r line <&3; do running && printf '%s\n' "$line" > "$ST/in"; done &
    while :; do
        if ! running; then
            echo "Server Not Running"
            echo "Waiting For Start"
            while ! running; do sleep 1; done
        fi
        tail -n +1 -f "$ST/console.log" &
        tailpid=$!
        while running; do sleep 1; done
        sleep 1
        kill "$tailpid" 2>/dev/null
        wait "$tailpid" 2>/dev/null
    done
}

# --- JSON ---

# Each scalar of the JSON document on stdin as "path<TAB>value": keys and array indexes joined with ".", strings
# unescaped (a newline in a string becomes a space)
json_flat() {
    LC_ALL=C awk 'BEGIN { RS = "\001" } { s = s $0 } END { p = 1; val("") }
    function ws() { while (substr(s, p, 1) ~ /[ \t\r\n]/) p++ }
    function val(path,   c, k, n) {
        ws(); c = substr(s, p, 1)
        if (c == "{") {
            p++; ws(); if (substr(s, p, 1) == "}") { p++; return }
            while (1) { ws(); k = str(); ws(); p++; val(path == "" ? k : path "." k); ws(); c = substr(s, p++, 1); if (c != ",") return }
        }
        if (c == "[") {
            p++; ws(); if (substr(s, p, 1) == "]") { p++; return }
            for (n = 0; 1; n++) { val(path == "" ? n : path "." n); ws(); c = substr(s, p++, 1); if (c != ",") return }
        }
        if (c == "\"") { print path "\t" str(); return }
        k = ""; while (p <= length(s) && substr(s, p, 1) !~ /[,}\] \t\r\n]/) k = k substr(s, p++, 1)
        print path "\t" k
    }
    function str(   out, c) {
        p++; out = ""
        while (p <= length(s) && (c = substr(s, p, 1)) != "\"") {
            if (c == "\\") {
                c = substr(s, ++p, 1)
                if (c == "n" || c == "r" || c == "t") c = " "; else if (c == "b" || c == "f") c = ""
                else if (c == "u") { c = utf8(hex(substr(s, p + 1, 4))); p += 4 }
            }
            out = out c; p++
        }
        p++; return out
    }
    function hex(h,   i, v) { h = tolower(h); for (i = 1; i <= 4; i++) v = v * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1; return v }
    function utf8(v) {
        if (v < 128) return sprintf("%c", v)
        if (v < 2048) return sprintf("%c%c", 192 + int(v / 64), 128 + v % 64)
        return sprintf("%c%c%c", 224 + int(v / 4096), 128 + int(v / 64) % 64, 128 + v % 64)
    }'
}

# The value at that path of the flattened JSON on stdin (the first one), else nothing
json_get() { awk -F'\t' -v k="$1" '$1 == k { print substr($0, length(k) + 2); exit }'; }

json_str() {
    printf '"%s"' "$(printf '%s' "$1" | LC_ALL=C awk 'BEGIN { ORS = "" }
        { gsub(/\\/, "\\\\"); gsub(/"/, "\\\""); gsub(/\t/, " "); gsub(/\r/, ""); if (NR > 1) print "\\n"; print }')"
}

# "a","b" from lines
json_str_list() {
    sep=''
    while IFS= read -r item; do [ -n "$item" ] && printf '%s%s' "$sep" "$(json_str "$item")" && sep=','; done
}

# --- Downloads ---

download() {
    if command -v curl >/dev/null 2>&1; then curl -fsSL -o "$2" "$1"
    elif command -v wget >/dev/null 2>&1; then wget -q -O "$2" "$1"
    else die "curl or wget is needed"; fi
}

# A path inside the target folder: relative, without ".."
safe_path() {
    case "/$1/" in */../*|//*) die "path leaves the target folder: $1" ;; esac
}

# Downloads each "path US url US sha1" line of stdin into $1
fetch_files() {
    while IFS="$US" read -r path url sha1; do
        [ -n "$path" ] || continue
        safe_path "$path"
        mkdir -p "$(dirname "$1/$path")"
        download "$url" "$1/$path" || die "download failed: $url"
        if [ -n "$sha1" ] && [ "$(sha1sum "$1/$path" | cut -d' ' -f1)" != "$sha1" ]; then die "checksum mismatch: $path"; fi
        echo "fetched $path"
    done
}

# The files.N.{path,url,sha1} of the flattened JSON on stdin as "path US url US sha1" lines
file_lines() {
    awk -F'\t' -v us="$US" '$1 ~ /^files\.[0-9]+\.(path|url|sha1)$/ { split($1, a, "."); f[a[2], a[3]] = substr($0, length($1) + 2); if (a[2] + 1 > n) n = a[2] + 1 }
        END { for (i = 0; i < n; i++) print f[i, "path"] us f[i, "url"] us f[i, "sha1"] }'
}

fetch() {
    [ -f "$MANIFEST" ] || die "no such manifest: $MANIFEST"
    flat=$(json_flat < "$MANIFEST")
    target=$(printf '%s\n' "$flat" | json_get targetDir)
    [ -n "$target" ] || die "the manifest has no targetDir"
    mkdir -p "$target"
    printf '%s\n' "$flat" | file_lines | fetch_files "$target" || exit 1
    echo "done"
}

modpack_install() {
    [ -f "$SPEC" ] || die "no such spec: $SPEC"
    flat=$(json_flat < "$SPEC")
    target=$(printf '%s\n' "$flat" | json_get targetDir)
    url=$(printf '%s\n' "$flat" | json_get packUrl)
    [ -n "$target" ] && [ -n "$url" ] || die "the spec needs targetDir and packUrl"
    work=$(mktemp -d) || die "no temporary folder"
    trap 'rm -rf "$work"' EXIT
    mkdir -p "$target"
    echo "downloading the pack"
    download "$url" "$work/pack.zip" || die "download failed: $url"
    unzip -q -o "$work/pack.zip" -d "$work/pack" || die "the pack is not a zip"
    printf '%s\n' "$flat" | awk -F'\t' '$1 ~ /^overrides\.[0-9]+$/ { print substr($0, length($1) + 2) }' | while IFS= read -r prefix; do
        if [ -d "$work/pack/$prefix" ]; then cp -R "$work/pack/$prefix/." "$target/"; echo "copied ${prefix:-the archive}"; fi
    done
    printf '%s\n' "$flat" | file_lines | fetch_files "$target" || exit 1
    echo "complete"
}

# --- Zips ---

zip_entries() { unzip -Z1 "$1" 2>/dev/null; }

extract_manifest() {
    [ -f "$MANIFEST" ] || die "no such file: $MANIFEST"
    zip_entries "$MANIFEST" | grep -qx 'manifest.json' || die "no manifest.json in $MANIFEST"
    unzip -p "$MANIFEST" manifest.json
}

check_zip_type() {
    [ -f "$ZIP" ] || die "no such file: $ZIP"
    entries=$(zip_entries "$ZIP") || die "not a zip: $ZIP"
    if printf '%s\n' "$entries" | grep -qx 'modrinth.index.json'; then echo mrpack
    elif printf '%s\n' "$entries" | grep -qx 'manifest.json'; then echo curseforge
    else echo archive; fi
}

# --- Index ---

# CurseForge's fingerprint: MurmurHash2 (seed 1) of the file without the bytes 9, 10, 13 and 32
murmur2() {
    python3 - "$1" <<'EOF' 2>/dev/null
import sys
d = bytes(b for b in open(sys.argv[1], 'rb').read() if b not in (9, 10, 13, 32))
m, n, M = 0x5bd1e995, len(d), 0xffffffff
h, i = (1 ^ n) & M, 0
while n - i >= 4:
    k = int.from_bytes(d[i:i + 4], 'little') * m & M
    k = (k ^ (k >> 24)) * m & M
    h = (h * m & M) ^ k
    i += 4
r = n - i
if r == 3: h ^= d[i + 2] << 16
if r >= 2: h ^= d[i + 1] << 8
if r >= 1: h = (h ^ d[i]) * m & M
h = (h ^ (h >> 13)) * m & M
print(h ^ (h >> 15))
EOF
}

# name, version, authors, description, mcVersions and icon of a jar or pack, as "key US value" lines
describe() {
    entries=$(zip_entries "$1") || return 0
    has() { printf '%s\n' "$entries" | grep -qx "$1"; }
    if has fabric.mod.json || has quilt.mod.json; then
        flat=$(unzip -p "$1" fabric.mod.json quilt.mod.json 2>/dev/null | json_flat)
        for key in name version description icon; do
            value=$(printf '%s\n' "$flat" | awk -F'\t' -v k="$key" '$1 == k || $1 == "quilt_loader.metadata." k || $1 == "quilt_loader." k { print substr($0, length($1) + 2); exit }')
            printf '%s%s%s\n' "$key" "$US" "$value"
        done
        printf '%s\n' "$flat" | awk -F'\t' -v us="$US" '$1 ~ /^authors\.[0-9]+(\.name)?$/ { print "author" us substr($0, length($1) + 2) }
            $1 ~ /^quilt_loader\.metadata\.contributors\./ { sub(/^quilt_loader\.metadata\.contributors\./, "", $1); print "author" us $1 }
            $1 == "depends.minecraft" || $1 ~ /^depends\.minecraft\.0$/ { print "mcVersions" us substr($0, length($1) + 2) }'
    elif has META-INF/mods.toml || has META-INF/neoforge.mods.toml; then
        unzip -p "$1" META-INF/neoforge.mods.toml META-INF/mods.toml 2>/dev/null | awk -v us="$US" '
            function v(line) { sub(/^[^=]*=[ \t]*/, "", line); sub(/[ \t]*(#.*)?$/, "", line); gsub(/^["'\'']+|["'\'']+$/, "", line); return line }
            /^\[\[mods\]\]/ { mods++ } /^\[\[dependencies/ { dep = 1; mc = 0 }
            mods == 1 && !dep && /^[ \t]*displayName[ \t]*=/ { print "name" us v($0) }
            mods == 1 && !dep && /^[ \t]*version[ \t]*=/ && $0 !~ /\$\{/ { print "version" us v($0) }
            mods == 1 && !dep && /^[ \t]*authors[ \t]*=/ { n = split(v($0), a, /[ \t]*,[ \t]*/); for (i = 1; i <= n; i++) print "author" us a[i] }
            mods == 1 && !dep && /^[ \t]*description[ \t]*=[ \t]*["'\''][^"'\'']/ { print "description" us v($0) }
            /^[ \t]*logoFile[ \t]*=/ { print "icon" us v($0) }
            dep && /^[ \t]*modId[ \t]*=[ \t]*"minecraft"/ { mc = 1 }
            dep && mc && /^[ \t]*versionRange[ \t]*=/ { print "mcVersions" us v($0); mc = 0 }'
    elif has plugin.yml || has paper-plugin.yml; then
        unzip -p "$1" paper-plugin.yml plugin.yml 2>/dev/null | awk -v us="$US" '
            function v(line) { sub(/^[^:]*:[ \t]*/, "", line); gsub(/^["'\'']|["'\'']$/, "", line); return line }
            /^name:/ && !n++ { print "name" us v($0) } /^version:/ && !ver++ { print "version" us v($0) }
            /^description:/ { print "description" us v($0) } /^api-version:/ { print "mcVersions" us v($0) }
            /^author:/ { print "author" us v($0) }
            /^authors:/ { s = v($0); gsub(/[\[\]]/, "", s); k = split(s, a, /[ \t]*,[ \t]*/); for (i = 1; i <= k; i++) if (a[i] != "") print "author" us a[i] }'
    elif has pack.mcmeta; then
        printf 'description%s%s\n' "$US" "$(unzip -p "$1" pack.mcmeta | json_flat | awk -F'\t' '$1 == "pack.description" || $1 ~ /^pack\.description\.(text|0)$/ { print substr($0, length($1) + 2); exit }')"
        printf 'icon%spack.png\n' "$US"
    fi
}

meta_field() { printf '%s\n' "$2" | awk -F"$US" -v k="$1" '$1 == k && $2 != "" { print $2; exit }'; }

index_item() {
    f=$1 type=$2
    name=${f##*/}
    enabled=1
    case $name in *.disabled) enabled=0 ;; esac
    printf '{"path":%s,"type":"%s","fileName":%s,"hash":"%s","size":%s,"mtime":%s,"enabled":%s' \
        "$(json_str "$f")" "$type" "$(json_str "$name")" "$(sha1sum "$f" | cut -d' ' -f1)" \
        "$(stat -c %s "$f")" "$(stat -c %Y "$f")" "$enabled"
    if [ -n "$WITH_FP" ] && command -v python3 >/dev/null 2>&1; then
        fp=$(murmur2 "$f")
        [ -n "$fp" ] && printf ',"murmur2":%s' "$fp"
    fi
    if [ -n "$WITH_META$WITH_ICONS" ]; then
        meta=$(describe "$f")
        if [ -n "$WITH_META" ]; then
            for key in name version description mcVersions; do
                value=$(meta_field "$key" "$meta")
                [ -n "$value" ] && printf ',"%s":%s' "$key" "$(json_str "$value")"
            done
            printf ',"authors":[%s]' "$(printf '%s\n' "$meta" | awk -F"$US" '$1 == "author" { print $2 }' | json_str_list)"
        fi
        icon=$(meta_field icon "$meta")
        if [ -n "$WITH_ICONS" ] && [ -n "$icon" ]; then
            data=$(unzip -p "$f" "$icon" 2>/dev/null | base64 | tr -d '\n')
            [ -n "$data" ] && printf ',"iconBase64":"%s"' "$data"
        fi
    fi
    printf '}\n'
}

index() {
    [ -n "$DIR" ] && [ -n "$OUT" ] || die "--dir and --out are required"
    [ -d "$DIR" ] || die "no such directory: $DIR"
    mkdir -p "$(dirname "$OUT")"
    items="$OUT.items"
    : > "$items"
    for pair in mods:MOD plugins:PLUGIN resourcepacks:RESOURCE_PACK shaderpacks:SHADER_PACK datapacks:DATA_PACK; do
        d="${DIR%/}/${pair%%:*}"
        [ -d "$d" ] || continue
        find "$d" -maxdepth 1 -type f \( -name '*.jar' -o -name '*.zip' -o -name '*.disabled' \) | sort | while IFS= read -r f; do
            index_item "$f" "${pair#*:}"
        done >> "$items"
    done
    printf '{"generatedAt":%s,"instancePath":%s,"resources":[%s]}\n' "$(date +%s)" "$(json_str "$DIR")" \
        "$(paste -sd, "$items")" > "$OUT.tmp" && mv "$OUT.tmp" "$OUT"
    echo "indexed $(grep -c . "$items") files into $OUT"
    rm -f "$items"
}

case $SUB in
    version) echo "$VERSION" ;;
    lifecycle-start) lifecycle_start ;;
    lifecycle-stop) lifecycle_stop ;;
    lifecycle-send) lifecycle_send ;;
    lifecycle-console) lifecycle_console ;;
    index) index ;;
    fetch) fetch ;;
    modpack-install) modpack_install ;;
    extract-curseforge-manifest) extract_manifest ;;
    check-zip-type) check_zip_type ;;
    *) die "unknown subcommand '$SUB' (version, lifecycle-start, lifecycle-stop, lifecycle-send, lifecycle-console, index, fetch, modpack-install, extract-curseforge-manifest, check-zip-type)" ;;
esac
