#!/usr/bin/env bash
# Stand-in for a printer, which these machines lack: Debian's cups and printer-driver-cups-pdf give
# a queue named PDF, made the default. cups-pdf writes each job as a PDF into the PDF folder of the
# submitting user's home (root: /root/PDF). Java hands its jobs to lpr, from cups-bsd. Run it as
# root; running it again changes nothing.
set -euo pipefail
lpstat -r 2>/dev/null | grep -qx "scheduler is running" || cupsd
for _ in $(seq 50); do
  lpstat -r 2>/dev/null | grep -qx "scheduler is running" && break
  sleep 0.2
done
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -d
