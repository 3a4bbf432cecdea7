# The last file a login shell reads: gives the user's ZDOTDIR back (or unsets it where there was none),
# then runs the user's own .zlogin.
if [[ -n ${WTFCODE_USER_ZDOTDIR+set} ]]; then ZDOTDIR=$WTFCODE_USER_ZDOTDIR; else unset ZDOTDIR; fi
[[ -f ${ZDOTDIR:-$HOME}/.zlogin ]] && source ${ZDOTDIR:-$HOME}/.zlogin
