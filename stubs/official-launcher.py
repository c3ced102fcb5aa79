#!/usr/bin/env python3
"""Stand-in for the official Minecraft Launcher (MinecraftLauncher.exe). Like the real one on its first
start, it creates <APPDATA>/.minecraft/launcher_profiles.json when missing; then it records each profile
that it finds (name, lastVersionId, gameDir, javaArgs) in $STUB_STATE/official-launcher.log."""
import json, os, pathlib, time

folder = pathlib.Path(os.environ.get('APPDATA', pathlib.Path.home())) / '.minecraft'
profiles = folder / 'launcher_profiles.json'
if not profiles.exists():
    folder.mkdir(parents=True, exist_ok=True)
    profiles.write_text(json.dumps({'profiles': {}, 'settings': {}, 'version': 3}, indent=2))
with open(pathlib.Path(os.environ.get('STUB_STATE', '.')) / 'official-launcher.log', 'a') as log:
    log.write('%s ouvert, profils de %s :\n' % (time.strftime('%F %T'), profiles))
    for key, p in json.loads(profiles.read_text('utf-8')).get('profiles', {}).items():
        log.write('  %s: name=%s lastVersionId=%s gameDir=%s javaArgs=%s\n' % (
            key, p.get('name'), p.get('lastVersionId'), p.get('gameDir'), p.get('javaArgs')))
