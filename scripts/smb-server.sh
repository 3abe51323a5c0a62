#!/usr/bin/env bash
# Starts the local Samba server that the tests use: one share on loopback only, speaking SMB1
# (jcifs 1.3.17 needs it), with all of smbd's state in a folder of its own.
# Installs samba when smbd is missing; leaves smbd alone when it already listens.
# The share, user and password here are the ones AAASmbFileTest names.
set -euo pipefail
dir=/tmp/security-smb
user=securitytest
password=Secur1ty-test

export PATH="$PATH:/usr/sbin"
if ! command -v smbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi

mkdir -p "$dir"/{state,lock,pid,cache,private,share}
cat > "$dir/smb.conf" <<CONF
[global]
   server role = standalone server
   server min protocol = NT1
   interfaces = lo
   bind interfaces only = yes
   disable netbios = yes
   smb ports = 445
   load printers = no
   printcap name = /dev/null
   state directory = $dir/state
   lock directory = $dir/lock
   pid directory = $dir/pid
   cache directory = $dir/cache
   private dir = $dir/private
   log file = $dir/smbd.log

[share]
   path = $dir/share
   read only = no
   valid users = $user
CONF

id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
chown "$user" "$dir/share"
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null

listening() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
if ! listening; then
  smbd -D -s "$dir/smb.conf"
  for _ in $(seq 50); do listening && exit 0; sleep 0.2; done
  echo "smbd did not start; see $dir/smbd.log" >&2
  exit 1
fi
